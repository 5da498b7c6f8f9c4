/*
 * Subclasses FileProvider unchanged, so all its behaviour comes from FileProvider.
 */
package com.soldevio.bodytracker.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider
                                extends FileProvider
                                 {
}
