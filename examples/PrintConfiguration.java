/*
 * Builds a ForwarderConfiguration from a properties file through JadConfig, then prints every
 * loaded setting and the API endpoint that setting combination selects. A wrong argument count
 * exits with status 2 and a failed load exits with status 1. Output only happens after process()
 * has filled the configuration, because the getters read what it wrote.
 */
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import org.zennoren.forwarder.config.ForwarderConfiguration;

import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the properties file named by the first argument into a ForwarderConfiguration, the way the
 * forwarder does, and prints every setting and how the forwarder API would be reached.
 */
public class PrintConfiguration {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: PrintConfiguration <properties file>");
            System.exit(2);
        }
        final ForwarderConfiguration configuration = new ForwarderConfiguration();
        final JadConfig jadConfig = new JadConfig(new PropertiesRepository(args[0]), configuration);
        try {
            jadConfig.process();
        } catch (Exception e) {
            System.err.println("Invalid configuration: " + e.getMessage());
            // The cause is printed as well because some refusals keep their detail there, such as
            // the quoted raw value of an unparsable socket permission string.
            if (e.getCause() != null) {
                System.err.println("Caused by: " + e.getCause().getMessage());
            }
            System.exit(1);
        }

        // Copying the dump into a TreeMap prints the settings sorted by key.
        for (Map.Entry<String, String> setting : new TreeMap<>(jadConfig.dump()).entrySet()) {
            System.out.println(setting.getKey() + " = " + setting.getValue());
        }
        System.out.println();
        if (!configuration.isForwarderApiEnabled()) {
            System.out.println("Forwarder API: disabled");
        } else if (configuration.getApiTcpBindAddress() != null) {
            System.out.println("Forwarder API: TCP " + configuration.getApiTcpBindAddress());
        } else {
            System.out.println("Forwarder API: Unix socket " + configuration.getApiSocketPath());
        }
        System.out.println("Require explicit bindings: " + configuration.requireExplicitBindings());
    }
}
