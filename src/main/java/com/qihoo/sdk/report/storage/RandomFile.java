package com.qihoo.sdk.report.storage;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

final class RandomFile extends RandomAccessFile {
    RandomFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }
}
