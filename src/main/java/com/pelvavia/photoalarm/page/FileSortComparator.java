/*
 * Orders file items with directories ahead of files, and sorts by name within each group.
 */
package com.pelvavia.photoalarm.page;

import java.util.Comparator;

class FileSortComparator implements Comparator<FileExplorer.FileItem> {

    final FileExplorer.FileLoaderThread loader;

    FileSortComparator(FileExplorer.FileLoaderThread loader) {
        this.loader = loader;
    }

    @Override
    public int compare(FileExplorer.FileItem fileItem, FileExplorer.FileItem fileItem2) {
        if ((fileItem.file.isDirectory() && fileItem2.file.isDirectory())
                || (fileItem.file.isFile() && fileItem2.file.isFile())) {
            // String.compareTo is case-sensitive, so "B" sorts before "a" because uppercase
            // letters have lower code points.
            return fileItem.file.getName().compareTo(fileItem2.file.getName());
        }
        // Directories come before files
        return (fileItem.file.isDirectory() && fileItem2.file.isFile()) ? -1 : 1;
    }

}
