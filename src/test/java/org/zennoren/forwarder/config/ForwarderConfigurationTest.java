/*
 * Exercises ForwarderConfiguration through JadConfig by loading settings and checking either the
 * values read back or that loading throws with a message naming the bad setting. Most tests go
 * through load, which adds an API token to in-memory properties, processes them and keeps the
 * fresh configuration in a field. assertRefused and the socket helpers wrap load, so every refusal
 * case is judged on the same token-plus-settings input. One test uses a real properties file in
 * the temporary directory, and one binds a Unix domain socket there.
 */
package org.zennoren.forwarder.config;

import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.ParameterException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import com.google.common.net.HostAndPort;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForwarderConfigurationTest {

    /**
     * JUnit gives each test its own temporary directory, so files and sockets created here cannot
     * collide between tests.
     */
    @TempDir
    Path tempDir;

    /**
     * Replaced by every load call, so getters always reflect the most recent load, including one
     * that threw partway through processing.
     */
    private ForwarderConfiguration configuration;

    /**
     * Loads the given settings, two strings each, beside a valid API token.
     */
    private JadConfig load(String... settings) throws Exception {
        final Map<String, String> properties = new HashMap<>();
        properties.put("forwarder_grpc_api_token", "token");
        // Settings are read as alternating key and value, so the argument count must be even.
        for (int i = 0; i < settings.length; i += 2) {
            // The token is put first, so a pair with the token key replaces it;
            // requiresNonBlankApiToken relies on this to load a blank token.
            properties.put(settings[i], settings[i + 1]);
        }
        configuration = new ForwarderConfiguration();
        final JadConfig jadConfig = new JadConfig(new InMemoryRepository(properties), configuration);
        jadConfig.process();
        return jadConfig;
    }

    private void assertRefused(String expectedMessagePart, String... settings) {
        // Any exception type counts, so both ParameterException and ValidationException refusals
        // pass; on failure the actual message is shown.
        final Exception e = assertThrows(Exception.class, () -> load(settings));
        assertTrue(e.getMessage().contains(expectedMessagePart), e.getMessage());
    }

    private void loadSocket(Path socketPath) throws Exception {
        load("forwarder_api_enabled", "true", "forwarder_api_socket_path", socketPath.toString());
    }

    private void assertSocketRefused(String expectedMessagePart, Path socketPath) {
        assertRefused(expectedMessagePart, "forwarder_api_enabled", "true", "forwarder_api_socket_path", socketPath.toString());
    }

    @Test
    void loadsPropertiesFileAndKeepsDefaults() throws Exception {
        final Path file = tempDir.resolve("forwarder.conf");
        Files.writeString(file, "forwarder_grpc_api_token = secret\nforwarder_server_hostname = logs.example.org\n");
        final JadConfig jadConfig = new JadConfig(new PropertiesRepository(file.toFile()), new ForwarderConfiguration());
        jadConfig.process();

        final Map<String, String> dump = jadConfig.dump();
        assertEquals("secret", dump.get("forwarder_grpc_api_token"));
        assertEquals("logs.example.org", dump.get("forwarder_server_hostname"));
        // The port is not in the file, so its dumped value comes from the field's default.
        assertEquals("13301", dump.get("forwarder_message_transmission_port"));
    }

    @Test
    void requiresNonBlankApiToken() {
        // With no token at all, processing stops with ParameterException before any validator
        // runs.
        final JadConfig missing = new JadConfig(new InMemoryRepository(), new ForwarderConfiguration());
        final ParameterException e = assertThrows(ParameterException.class, missing::process);
        assertEquals("Required parameter \"forwarder_grpc_api_token\" not found.", e.getMessage());

        // A single space is present as a value but blank, so it gets past the required check and
        // fails validation instead.
        assertThrows(ValidationException.class, () -> load("forwarder_grpc_api_token", " "));
    }

    @Test
    void refusesInvalidSingleSettingsNamingThem() {
        // Each row is loaded alone beside the token, and the refusal message must contain the key;
        // for example 65536 is one above the largest TCP port.
        final String[][] cases = {
                {"forwarder_server_hostname", " "},
                {"forwarder_configuration_port", "65536"},
                {"forwarder_grpc_message_sending_thread_pool_size", "-1"},
                {"forwarder_grpc_call_timeout", "-5 seconds"},
                {"forwarder_grpc_tls_trust_chain_cert_file", tempDir.resolve("missing.pem").toString()},
        };
        for (String[] setting : cases) {
            assertRefused(setting[0], setting);
        }
    }

    @Test
    void tcpBindAddressGetsDefaultPortAndNeedsBracketsForIpv6() throws Exception {
        // No port is given, so 9001 is filled in.
        load("forwarder_api_tcp_bind_address", "127.0.0.1");
        assertEquals(HostAndPort.fromParts("127.0.0.1", 9001), configuration.getApiTcpBindAddress());
        load("forwarder_api_tcp_bind_address", "[::1]:8080");
        assertEquals(8080, configuration.getApiTcpBindAddress().getPort());
        // A bare IPv6 literal cannot be told apart from a host and port, so it is refused with a
        // message mentioning IPv6.
        assertRefused("IPv6", "forwarder_api_tcp_bind_address", "::1");
    }

    @Test
    void tcpBindHostnameIsResolvedOnlyWithApiEnabled() throws Exception {
        // The .invalid top-level domain never resolves; the same name loads with the API disabled,
        // so the lookup happens only when the API is enabled.
        assertRefused("forwarder.invalid",
                "forwarder_api_enabled", "true", "forwarder_api_tcp_bind_address", "forwarder.invalid");
        load("forwarder_api_enabled", "false", "forwarder_api_tcp_bind_address", "forwarder.invalid");
        // A literal address needs no lookup and is accepted with the API enabled.
        load("forwarder_api_enabled", "true", "forwarder_api_tcp_bind_address", "[::1]");
        assertTrue(configuration.isForwarderApiEnabled());
    }

    @Test
    void socketPathRefusesRootAndExistingEntriesButNotSockets() throws Exception {
        // The root path has no file name part, so it cannot name a socket.
        assertSocketRefused("also a file name", Path.of("/"));

        final Path file = Files.writeString(tempDir.resolve("file"), "keep");
        assertSocketRefused("already exists", file);
        // The refusal leaves the existing file untouched.
        assertEquals("keep", Files.readString(file));
        assertSocketRefused("already exists", tempDir);

        final Path socket = tempDir.resolve("api.sock");
        // A bound Unix domain socket leaves an entry on disk, yet loading accepts that path; the
        // channel stays open until loading finishes.
        try (ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.bind(UnixDomainSocketAddress.of(socket));
            loadSocket(socket);
        }
    }

    @Test
    void socketPathNeedsWritableDirectoryAsNearestExistingAncestor() throws Exception {
        // Directories a and b do not exist; the path is accepted because its nearest existing
        // ancestor, the temporary directory, is a writable directory, and the path is returned
        // unchanged.
        loadSocket(tempDir.resolve("a/b/api.sock"));
        assertEquals(tempDir.resolve("a/b/api.sock"), configuration.getApiSocketPath());

        final Path file = Files.writeString(tempDir.resolve("file"), "");
        // Here the nearest existing ancestor is a regular file, so the path is refused.
        assertSocketRefused("has to be a readable and writeable directory", file.resolve("a/api.sock"));

        // With the API disabled or a TCP address the socket path is not checked.
        load("forwarder_api_socket_path", "/");
        // A TCP bind address makes the socket path irrelevant, so even the root path is accepted.
        load("forwarder_api_enabled", "true", "forwarder_api_tcp_bind_address", "[::1]",
                "forwarder_api_socket_path", "/");
    }

    @Test
    void socketPermissionsParseNineCharacterStrings() throws Exception {
        // The dump renders parsed permissions back as the same nine-character string.
        assertEquals("rw-rw----", load("forwarder_api_socket_permissions", "rw-rw----")
                .dump().get("forwarder_api_socket_permissions"));
        final ParameterException e = assertThrows(ParameterException.class,
                () -> load("forwarder_api_socket_permissions", "rw-"));
        // The parse failure's detail sits in the cause and quotes the raw value.
        assertTrue(e.getCause().getMessage().contains("\"rw-\""), e.getCause().getMessage());
    }

    @Test
    void messageBatchSizeIsCappedByMaxMessageSizeAndHardLimit() throws Exception {
        load("forwarder_grpc_message_batch_size", "2 megabytes");
        // 2049 kilobytes is one kilobyte over 2 megabytes and is refused.
        assertRefused("forwarder_grpc_message_batch_size", "forwarder_grpc_message_batch_size", "2049 kilobytes");
        load("forwarder_grpc_message_batch_size", "1 megabyte", "forwarder_grpc_max_message_size", "1 megabyte");
        // With a 1 megabyte maximum message size, a batch of exactly 1 megabyte is accepted and
        // 1025 kilobytes is refused, so the batch may equal but not exceed it.
        assertRefused("forwarder_grpc_message_batch_size",
                "forwarder_grpc_message_batch_size", "1025 kilobytes", "forwarder_grpc_max_message_size", "1 megabyte");
    }

    @Test
    void grpcTimingsHaveFloors() throws Exception {
        // Each value sits exactly on its floor; the four refusals below go one millisecond under.
        load("forwarder_grpc_max_retry_interval", "10 seconds",
                "forwarder_grpc_keep_alive_time", "10 seconds",
                "forwarder_grpc_keep_alive_timeout", "10 milliseconds",
                "forwarder_grpc_call_timeout", "10 milliseconds");
        assertRefused("forwarder_grpc_max_retry_interval", "forwarder_grpc_max_retry_interval", "9999 milliseconds");
        assertRefused("forwarder_grpc_keep_alive_time", "forwarder_grpc_keep_alive_time", "9999 milliseconds");
        assertRefused("forwarder_grpc_keep_alive_timeout", "forwarder_grpc_keep_alive_timeout", "9 milliseconds");
        assertRefused("forwarder_grpc_call_timeout", "forwarder_grpc_call_timeout", "9 milliseconds");
    }

    @Test
    void retryBackoffMustStayBelowMaxRetryInterval() throws Exception {
        // 19 seconds against a 20 second maximum passes, while 20 seconds is refused, so the value
        // must stay strictly lower.
        load("forwarder_grpc_max_retry_interval", "20 seconds", "forwarder_grpc_retry_backoff_multiplier", "19 seconds");
        assertRefused("forwarder_grpc_retry_backoff_multiplier",
                "forwarder_grpc_max_retry_interval", "20 seconds", "forwarder_grpc_retry_backoff_multiplier", "20 seconds");
    }

    @Test
    void reportingIntervalsAreAtLeastOneSecond() throws Exception {
        // Exactly one second passes for both intervals; 999 milliseconds is refused for each.
        load("forwarder_state_reporting_interval", "1 second", "forwarder_heartbeat_interval", "1 second");
        assertRefused("forwarder_state_reporting_interval", "forwarder_state_reporting_interval", "999 milliseconds");
        assertRefused("forwarder_heartbeat_interval", "forwarder_heartbeat_interval", "999 milliseconds");
    }

    @Test
    void readsLoadedConfigurationBack() throws Exception {
        // Only the token is set, so everything read below is a default.
        final JadConfig defaults = load();
        assertFalse(configuration.isForwarderApiEnabled());
        assertEquals(Path.of("data", "forwarder-api.sock"), configuration.getApiSocketPath());
        assertNull(configuration.getApiTcpBindAddress());
        assertFalse(configuration.requireExplicitBindings());
        assertEquals("rw-------", defaults.dump().get("forwarder_api_socket_permissions"));

        final Map<String, String> dump = load("forwarder_require_explicit_bindings", "true",
                "forwarder_api_tcp_bind_address", "[::1]").dump();
        assertTrue(configuration.requireExplicitBindings());
        // The default port 9001 is added to the bracketed IPv6 host in the dump.
        assertEquals("[::1]:9001", dump.get("forwarder_api_tcp_bind_address"));
    }
}
