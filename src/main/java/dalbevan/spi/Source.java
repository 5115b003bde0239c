package dalbevan.spi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;
import dalbevan.manager.MapperConfigurationException;

/**
 * A source of mappers: once started, it creates mappers and takes them back.
 */
public interface Source {

    /**
     * Starts the source.
     * @param environment a map with parameters.
     * @throws dalbevan.manager.MapperConfigurationException if the source cannot be configured.
     */
    void start (Map environment) throws MapperConfigurationException;

    /**
     * Stops the source. No mapper can be created after this call.
     */
    void stop ();

    /**
     * Creates a new mapper.
     * @param mapperName the name of mapper to create.
     * @param environment an environment dictionary.
     * @return a new mapper.
     * @throws dalbevan.core.MapperException if creation fails.
     */
    Mapper create (String mapperName, Map environment) throws MapperException;

    /**
     * Releases a mapper created by this source.
     * @param mapper the mapper to release.
     * @throws dalbevan.core.MapperException if releasing goes wrong.
     */
    void release (Mapper mapper) throws MapperException;

    /**
     * Gets the source name.
     *
     * @return the source name.
     */
    String getName();
}
