/*
 * Contract for writing the records between two times to a named file.
 */
package app.export;

import java.io.File;

public interface Exporter {

    public File export(String fileName, long startTime, long endTime);

}
