// Stand-in for the PathConfiguration of the log server that loads this forwarder: the real class
// ships inside that server and is not a dependency of this library. It holds only the member
// ForwarderConfiguration reads.
package org.graylog2.configuration;

import java.nio.file.Path;

public class PathConfiguration {

    public static final Path DEFAULT_DATA_DIR = Path.of("data");
}
