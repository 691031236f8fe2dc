/*
 * Runnable that, when run, passes its stored file name to the stored AudioService's processFile,
 * so that call waits until whoever holds the runnable runs it.
 */
package com.mivorio.dev530485.app487404;

final class StationFileProcessor
implements Runnable {
    final String fileName;
    final AudioService service;

    StationFileProcessor(AudioService service, String fileName) {
        this.service = service;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        service.processFile(fileName);
    }
}
