/*
 * Holds the forwarder's settings as JadConfig-bound fields. Each @Parameter field takes its value
 * from the named key, or keeps its initializer as the default, and passes through the listed
 * converter and validators. The @ValidatorMethod methods then check rules that span several fields
 * or need stricter bounds, and throw ValidationException to reject the configuration. The settings
 * cover gRPC transport to the server, the local API endpoint (a Unix domain socket or a TCP
 * address) and several timing intervals.
 */
package org.zennoren.forwarder.config;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ParameterException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.guava.converters.HostAndPortConverter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.FileReadableValidator;
import com.github.joschi.jadconfig.validators.InetPortValidator;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.graylog2.configuration.PathConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderConfiguration extends PathConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ForwarderConfiguration.class);

    private static final String SETTING_GRPC_MESSAGE_BATCH_SIZE = "forwarder_grpc_message_batch_size";
    private static final String SETTING_GRPC_MAX_MESSAGE_SIZE = "forwarder_grpc_max_message_size";
    private static final String SETTING_STATE_REPORTING_INTERVAL = "forwarder_state_reporting_interval";
    private static final String SETTING_HEARTBEAT_INTERVAL = "forwarder_heartbeat_interval";
    public static final String SETTING_GRPC_MAX_RETRY_INTERVAL = "forwarder_grpc_max_retry_interval";
    public static final String SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER = "forwarder_grpc_retry_backoff_multiplier";
    public static final String SETTING_GRPC_CALL_TIMEOUT = "forwarder_grpc_call_timeout";
    public static final String SETTING_GRPC_KEEP_ALIVE_TIME = "forwarder_grpc_keep_alive_time";
    public static final String SETTING_GRPC_KEEP_ALIVE_TIMEOUT = "forwarder_grpc_keep_alive_timeout";


    /**
     * This is a hard cap on the batch size that applies even when grpcMaxMessageSize is set
     * higher. validateMessageBatchSize uses whichever of the two is smaller.
     */
    private static final Size MAX_MESSAGE_BATCH_SIZE = Size.megabytes(2);
    /**
     * This port is added by CustomHostAndPortConverter when forwarder_api_tcp_bind_address names
     * no port.
     */
    private static final int DEFAULT_REST_API_PORT = 9001;
    /**
     * These minimums are stricter than PositiveDurationValidator. For example, a keep-alive time
     * of 5 seconds is positive but fails validateGrpcKeepAliveTime against the 10-second minimum.
     */
    private static final Duration MIN_STATE_REPORTING_INTERVAL = Duration.seconds(1);
    private static final Duration MIN_HEARTBEAT_INTERVAL = Duration.seconds(1);
    private static final Duration MIN_GRPC_KEEP_ALIVE_TIME = Duration.seconds(10);
    private static final Duration MIN_GRPC_KEEP_ALIVE_TIMEOUT = Duration.milliseconds(10);
    private static final Duration MIN_GRPC_MAX_RETRY_INTERVAL = Duration.seconds(10);
    private static final Duration MIN_GRPC_CALL_TIMEOUT = Duration.milliseconds(10);

    @Parameter("forwarder_require_explicit_bindings")
    private boolean requireExplicitBindings = false;

    @Parameter(value = "forwarder_server_hostname", validators = {
            StringNotBlankValidator.class
    })
    private String serverHostname = "localhost";

    @Parameter(value = "forwarder_message_transmission_port", validators = {
            InetPortValidator.class
    })
    private int messageTransmissionPort = 13301;

    @Parameter(value = "forwarder_configuration_port", validators = {
            InetPortValidator.class
    })
    private int configurationPort = 13302;

    @Parameter("forwarder_grpc_enable_compression")
    private boolean grpcEnableCompression = true;

    @Parameter(value = SETTING_GRPC_CALL_TIMEOUT, validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcCallTimeout = Duration.minutes(2);

    @Parameter(value = SETTING_GRPC_KEEP_ALIVE_TIME, validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcKeepAliveTime = Duration.seconds(30);

    @Parameter(value = SETTING_GRPC_KEEP_ALIVE_TIMEOUT, validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcKeepAliveTimeout = Duration.seconds(10);

    @Parameter(value = SETTING_GRPC_MAX_RETRY_INTERVAL, validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcMaxRetryInterval = Duration.seconds(30);

    /**
     * This is a Duration, not a plain number. validateGrpcRetrySettings requires it to be strictly
     * smaller than grpcMaxRetryInterval.
     */
    @Parameter(value = SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER, validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcRetryBackoffMultiplier = Duration.seconds(1);


    @Parameter("forwarder_grpc_enable_tls")
    private boolean grpcEnableTls = true;

    /**
     * The default is null, so no trust chain file is set unless configured. FileReadableValidator
     * checks any path that is given.
     */
    @Parameter(value = "forwarder_grpc_tls_trust_chain_cert_file", validators = {
            FileReadableValidator.class
    })
    private File grpcTlsTrustChainCertFile = null;

    @Parameter(value = "forwarder_grpc_graceful_shutdown_timeout", validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcGracefulShutdownTimeout = Duration.seconds(10);

    /**
     * This field has no initializer and is marked required, so the key must be present and not
     * blank.
     */
    @Parameter(value = "forwarder_grpc_api_token", validators = {
            StringNotBlankValidator.class
    }, required = true)
    private String grpcAPIToken;

    @Parameter(value = SETTING_GRPC_MESSAGE_BATCH_SIZE, validators = {
            PositiveSizeValidator.class
    })
    private Size grpcMessageBatchSize = Size.kilobytes(100);

    @Parameter(value = SETTING_GRPC_MAX_MESSAGE_SIZE, validators = {
            PositiveSizeValidator.class
    })
    private Size grpcMaxMessageSize = Size.megabytes(4);

    @Parameter(value = "forwarder_grpc_message_flush_interval", validators = {
            PositiveDurationValidator.class
    })
    private Duration grpcMessageFlushInterval = Duration.seconds(1);

    @Parameter(value = "forwarder_grpc_message_sending_thread_pool_size", validators = {
            PositiveIntegerValidator.class
    })
    private int grpcSendingThreadPoolSize = 5;

    /**
     * This flag gates both API checks: validateHttpBindAddress and validateSocketPath do nothing
     * while it is false.
     */
    @Parameter(value = "forwarder_api_enabled", required = true)
    private boolean forwarderApiEnabled = false;

    /**
     * DEFAULT_DATA_DIR comes from PathConfiguration. validateSocketPath checks this path only when
     * no TCP bind address is configured.
     */
    @Parameter("forwarder_api_socket_path")
    private Path apiSocketPath = DEFAULT_DATA_DIR.resolve("forwarder-api.sock");

    /**
     * The value is parsed from a symbolic string such as "rw-------" by
     * PosixFilePermissionsConverter.
     */
    @Parameter(value = "forwarder_api_socket_permissions", required = true, converter = PosixFilePermissionsConverter.class)
    private Set<PosixFilePermission> apiSocketPermissions = PosixFilePermissions.fromString("rw-------");

    /**
     * There is no default. While this is null, validateSocketPath checks the socket path. Once it
     * is set, validateHttpBindAddress checks its host instead and the socket path checks are
     * skipped.
     */
    @Parameter(value = "forwarder_api_tcp_bind_address", converter = CustomHostAndPortConverter.class)
    private HostAndPort apiTcpBindAddress;

    @Parameter(value = "forwarder_configuration_polling_interval", validators = {
            PositiveDurationValidator.class
    })
    private Duration configurationPollingInterval = Duration.seconds(10);

    @Parameter(value = SETTING_STATE_REPORTING_INTERVAL, validators = {
            PositiveDurationValidator.class
    })
    private Duration stateReportingInterval = Duration.seconds(10);

    @Parameter(value = SETTING_HEARTBEAT_INTERVAL, validators = {
            PositiveDurationValidator.class
    })
    private Duration heartbeatInterval = Duration.seconds(2);

    public boolean isForwarderApiEnabled() {
        return forwarderApiEnabled;
    }

    public Path getApiSocketPath() {
        return apiSocketPath;
    }

    public HostAndPort getApiTcpBindAddress() {
        return apiTcpBindAddress;
    }

    /**
     * This runs only when the API is enabled with a TCP address. A hostname is resolved through
     * InetAddress.getByName, so a name that does not resolve at load time fails validation.
     * Resolution errors are wrapped as a ValidationException.
     */
    @ValidatorMethod
    public void validateHttpBindAddress() throws ValidationException {
        if (isForwarderApiEnabled() && getApiTcpBindAddress() != null) {
            try {
                final String host = getApiTcpBindAddress().getHost();
                if (!InetAddresses.isInetAddress(host)) {
                    InetAddress.getByName(host);
                }
            } catch (IllegalArgumentException | UnknownHostException e) {
                throw new ValidationException(e);
            }
        }
    }

    /**
     * This runs only when the API is enabled and no TCP address is set. It checks the socket file
     * itself first, then the directory it would be created in. An IOException from reading
     * attributes is not caught and propagates to the caller.
     */
    @ValidatorMethod
    public void validateSocketPath() throws ValidationException, IOException {
        if (isForwarderApiEnabled() && getApiTcpBindAddress() == null) {
            Path absolutePath = getApiSocketPath().toAbsolutePath();
            Path dir = absolutePath.getParent();
            // getParent returns null only for a root, for example when the path is "/", so there
            // is no file name to bind.
            if (dir == null) {
                throw new ValidationException(
                        "Invalid specification of socket path <" + absolutePath + ">. Make sure you don't just specify a " +
                                "directory but also a file name.");
            }
            // Only an existing entry that is not a regular file, directory or link passes here,
            // and it is flagged with a warning. Any other existing entry stops validation.
            if (Files.exists(absolutePath)) {
                // A socket is neither a regular file, a directory nor a symbolic link
                boolean isProbablyUnixDomainSocket = Files.readAttributes(absolutePath, BasicFileAttributes.class).isOther();
                if (isProbablyUnixDomainSocket) {
                    log.warn("<{}> already exists. It will be deleted and re-created to bind the Forwarder API.", absolutePath);
                } else {
                    throw new ValidationException("<" + absolutePath + "> already exists. Can't create new socket.");
                }
            }

            // The socket's directory may not exist yet, so the check applies to its nearest
            // existing ancestor. For example, with /var/lib/fw/api/sock where only /var/lib
            // exists, /var/lib must be a readable and writable directory.
            Path firstExistingParent = findFirstExistingParent(dir);
            if (!Files.isDirectory(firstExistingParent) || !Files.isReadable(firstExistingParent) ||
                    !Files.isWritable(firstExistingParent)) {
                throw new ValidationException("Won't be able to create socket at <" + absolutePath + ">." +
                        " Parent path <" + firstExistingParent + "> has to be a readable and writeable directory.");
            }
        }
    }

    /**
     * Each call moves up one level through getParent until Files.exists reports true. The caller
     * passes the parent of an absolute path, so the walk climbs toward that path's root.
     */
    private Path findFirstExistingParent(Path path) {
        if (Files.exists(path)) {
            return path;
        } else {
            return findFirstExistingParent(path.getParent());
        }
    }

    /**
     * The comparison rejects only values below the minimum, so exactly one second passes.
     */
    @ValidatorMethod
    public void validateStateReportingInterval() throws ValidationException {
        if (stateReportingInterval.compareTo(MIN_STATE_REPORTING_INTERVAL) < 0) {
            throw new ValidationException("The setting for \"" + SETTING_STATE_REPORTING_INTERVAL +
                    "\" must be larger than [" + MIN_STATE_REPORTING_INTERVAL + "].");
        }
    }

    /**
     * The rule is the same as for the state interval: values under one second fail and one second
     * passes. The default of two seconds is accepted.
     */
    @ValidatorMethod
    public void validateHeartbeatInterval() throws ValidationException {
        if (heartbeatInterval.compareTo(MIN_HEARTBEAT_INTERVAL) < 0) {
            throw new ValidationException("The setting for \"" + SETTING_HEARTBEAT_INTERVAL +
                    "\" must be larger than [" + MIN_HEARTBEAT_INTERVAL + "].");
        }
    }

    /**
     * This returns the forwarder_require_explicit_bindings flag, which defaults to false.
     */
    public boolean requireExplicitBindings() {
        return requireExplicitBindings;
    }

    public static class CustomHostAndPortConverter extends HostAndPortConverter {
        @Override
        public HostAndPort convertFrom(String value) {
            return super.convertFrom(value).requireBracketsForIPv6().withDefaultPort(DEFAULT_REST_API_PORT);
        }
    }

    /**
     * This converts in both directions between the symbolic nine-character permission form and a
     * permission set. Strings that PosixFilePermissions rejects become a ParameterException with
     * an example of valid input.
     */
    public static class PosixFilePermissionsConverter implements Converter<Set<PosixFilePermission>> {
        @Override
        public Set<PosixFilePermission> convertFrom(String value) {
            try {
                return PosixFilePermissions.fromString(value);
            } catch (IllegalArgumentException e) {
                throw new ParameterException("Unable to convert value \"" + value
                        + "\" to POSIX file permissions. "
                        + "Make sure to provide a valid permission string like e.g. \"rw-------\".", e);
            }
        }

        @Override
        public String convertTo(Set<PosixFilePermission> value) {
            // This produces the same symbolic form that convertFrom accepts, so a value converted
            // out can be read back in.
            return PosixFilePermissions.toString(value);
        }
    }

    /**
     * A batch equal to the limit is accepted. With the defaults (100 KB batch, 4 MB max message),
     * the limit is 2 MB and validation passes. With a max message size of 1 MB, a 1.5 MB batch
     * fails.
     */
    @ValidatorMethod
    public void validateMessageBatchSize() throws ValidationException {
        final Size limit = ObjectUtils.min(MAX_MESSAGE_BATCH_SIZE, grpcMaxMessageSize);
        if (grpcMessageBatchSize.compareTo(limit) > 0) {
            throw new ValidationException(String.format("Invalid value for \"%s\"." +
                            " This setting must neither exceed the setting for \"%s\" (set to [%s])" +
                            " nor a hard upper limit of [%s].",
                    SETTING_GRPC_MESSAGE_BATCH_SIZE, SETTING_GRPC_MAX_MESSAGE_SIZE, grpcMaxMessageSize,
                    MAX_MESSAGE_BATCH_SIZE));
        }
    }

    /**
     * The maximum retry interval must be at least 10 seconds, and the backoff multiplier must then
     * be strictly below it. For example, with a 30-second max, a 1-second multiplier passes, while
     * a 30-second multiplier fails the >= check.
     */
    @ValidatorMethod
    public void validateGrpcRetrySettings() throws ValidationException {
        if (grpcMaxRetryInterval.compareTo(MIN_GRPC_MAX_RETRY_INTERVAL) < 0) {
            throw new ValidationException(String.format(
                    "The value for \"%s\" (set to [%s]) must be >= %s", SETTING_GRPC_MAX_RETRY_INTERVAL, grpcMaxRetryInterval, MIN_GRPC_MAX_RETRY_INTERVAL));
        }
        if (grpcRetryBackoffMultiplier.compareTo(grpcMaxRetryInterval) >= 0) {
            throw new ValidationException(String.format(
                    "The value for \"%s\" (set to [%s]) must be greater than the value for \"%s\" (set to [%s]).", SETTING_GRPC_MAX_RETRY_INTERVAL, grpcMaxRetryInterval, SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER, grpcRetryBackoffMultiplier));
        }
    }

    /**
     * The minimum itself is allowed here: 10 seconds passes and 9 seconds fails. The default of 30
     * seconds passes.
     */
    @ValidatorMethod
    public void validateGrpcKeepAliveTime() throws ValidationException {
        if (grpcKeepAliveTime.compareTo(MIN_GRPC_KEEP_ALIVE_TIME) < 0) {
            throw new ValidationException(String.format(
                    "The value for \"%s\" (set to [%s]) must be >= %s", SETTING_GRPC_KEEP_ALIVE_TIME, grpcKeepAliveTime, MIN_GRPC_KEEP_ALIVE_TIME));
        }
    }

    /**
     * The lower bound is 10 milliseconds, which is far below the 10-second default. This check
     * therefore catches only near-zero values that the positive validator still lets through.
     */
    @ValidatorMethod
    public void validateGrpcKeepAliveTimeout() throws ValidationException {
        if (grpcKeepAliveTimeout.compareTo(MIN_GRPC_KEEP_ALIVE_TIMEOUT) < 0) {
            throw new ValidationException(String.format(
                    "The value for \"%s\" (set to [%s]) must be >= %s", SETTING_GRPC_KEEP_ALIVE_TIMEOUT, grpcKeepAliveTimeout, MIN_GRPC_KEEP_ALIVE_TIMEOUT));
        }
    }

    /**
     * The 10-millisecond floor is checked after the positive validator. A 5 ms call timeout is
     * positive but is rejected here, while the 2-minute default passes.
     */
    @ValidatorMethod
    public void validateGrpcCallTimeout() throws ValidationException {
        if (grpcCallTimeout.compareTo(MIN_GRPC_CALL_TIMEOUT) < 0) {
            throw new ValidationException(String.format(
                    "The value for \"%s\" (set to [%s]) must be >= %s", SETTING_GRPC_CALL_TIMEOUT, grpcCallTimeout, MIN_GRPC_CALL_TIMEOUT));
        }
    }



}
