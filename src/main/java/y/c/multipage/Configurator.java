package y.c.multipage;

/**
 * Stores configuration in a {@link LayoutRegistry}.
 */
public interface Configurator {
    /**
     * Stores configuration using the given registry.
     *@param registry the registry to configure
     */
    public void configure(LayoutRegistry registry);
}
