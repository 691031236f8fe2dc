package com.mivorio.dev530485.app487404;

/**
 * Runnable that calls processFile for the file name given when it was built.
 */
final class AudioService$3
implements Runnable {
    final String fileName;
    final AudioService service;

    AudioService$3(AudioService audioservice, String s) {
        service = audioservice;
        fileName = s;
    }

    @Override
    public final void run() {
        service.processFile(fileName);
    }
}
