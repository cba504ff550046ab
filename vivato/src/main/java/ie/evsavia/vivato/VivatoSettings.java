package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;

import java.io.File;

/**
 * The configuration folder. The container holds one and gives it to the components that have an
 * unset vivatoSettings property.
 */
public class VivatoSettings extends AbstractVivatoComponent {

    private File configurationFolder;

    public File getConfigurationFolder() {
        return configurationFolder;
    }

    public void setConfigurationFolder(File configurationFolder) {
        this.configurationFolder = configurationFolder;
    }
}
