package dalbevan.utils;

/**
 * An object that converts values with a TypeHelper.
 */
public interface TypeManipulator {

    /**
     * Sets the type helper.
     * @param types a type helper.
     */
    void setTypeHelper (TypeHelper types);

    /**
     * Gets the type helper.
     *
     * @return the current type helper.
     */
    TypeHelper getTypeHelper();
}
