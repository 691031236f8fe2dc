/*
 * An empty FileProvider subclass whose behavior all comes from the support library.
 */
package com.mivorio.dev530485.app487404;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider
{
}
