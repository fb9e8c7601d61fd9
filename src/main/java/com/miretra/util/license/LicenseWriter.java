package com.miretra.util.license;

import java.io.IOException;
import java.io.OutputStream;

public interface LicenseWriter {

    /**
     *  Writes the license to the stream.
     */
    public void write(License l, OutputStream out) throws IOException;

}
