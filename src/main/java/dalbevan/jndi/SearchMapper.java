/*
 * Contract for mappers that look up an object in a source and return every matching object found
 * there as a list, given an environment map.
 */
package dalbevan.jndi;

import java.util.List;
import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Searchs into a collection for a certain attribute values.
 * This mapping will be used to open source collection and serach
 * some elements in it. 
 */
public interface SearchMapper extends Mapper {

    /**
     * Searches an object version in source.
     * @param o the Object to find in source.
     * @param environment an environment dictionary.
     *
     * @return a list of objects mapped from source.
     * These objects are versions/snapshots of objects that
     * correspond to OI. If several objects have been found in
     * source, the list should contain all of them.
     *
     * @throws dalbevan.core.MapperException if something goes wrong during search.
      */
     List search  (Object o, Map environment) throws MapperException;

     /**
      * Redeclared here so that code holding only a SearchMapper can copy a mapper without casting
      * it to a concrete type.
      */
     Object clone();
}
