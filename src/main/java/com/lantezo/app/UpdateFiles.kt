package com.lantezo.app

import androidx.core.content.FileProvider

/** Exposes files as `content://` URIs. */
class UpdateFiles : FileProvider()
