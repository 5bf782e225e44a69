package org.belnofen.widget.provider.view.support;

import androidx.core.content.FileProvider;

/** Serves the cached widget images (authority {@code <package>.widget_file_provider}) to the home screen. */
public class UxFileProvider extends FileProvider {
}
