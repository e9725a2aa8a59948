/*
 * Smallest use of the SDK: opens an engine from a model path and prints the version, the text
 * and the timed segments of a WAV file. Usage: SnapSttExample <model.spak> <file.wav>
 */
package com.privomex.stt.example;

import com.privomex.stt.SnapSttEngine;
import com.privomex.stt.SnapSttModels;

public final class SnapSttExample {

    private SnapSttExample() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: SnapSttExample <model.spak> <file.wav>");
            System.exit(2);
        }
        System.out.println("version: " + SnapSttEngine.version());
        try (SnapSttEngine engine = SnapSttEngine.create(args[0])) {
            String text = engine.transcribeFile(args[1]);
            if (text.isEmpty() && !SnapSttEngine.getLastError().isEmpty()) {
                System.err.println("error: " + SnapSttEngine.getLastError());
                System.exit(1);
            }
            System.out.println("text: " + text);
            for (SnapSttModels.Segment s : engine.transcribeFileSegments(args[1], -1, -1)) {
                System.out.printf("[%.2f-%.2f] %s%n", s.startSec, s.endSec, s.text);
            }
        } catch (IllegalStateException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
