package org.braledex.openicf.connectors.groovy;

import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * Stand-in for the scripted-connector base of the connectors' maker, written anew from its
 * callers: the settings that name the Groovy script file of each operation. The files are read as
 * UTF-8 each time their operation runs. A subclass keeps its own state and drops it in
 * {@link #release()}.
 */
public abstract class ScriptedConfiguration extends AbstractConfiguration implements StatefulConfiguration {

    private String createScriptFileName = null;
    private String updateScriptFileName = null;
    private String deleteScriptFileName = null;
    private String searchScriptFileName = null;
    private String testScriptFileName = null;

    @ConfigurationProperty(displayMessageKey = "createScriptFileName.display",
            groupMessageKey = "groovy.group", helpMessageKey = "createScriptFileName.help")
    public String getCreateScriptFileName() { return createScriptFileName; }
    public void setCreateScriptFileName(final String createScriptFileName) { this.createScriptFileName = createScriptFileName; }

    @ConfigurationProperty(displayMessageKey = "updateScriptFileName.display",
            groupMessageKey = "groovy.group", helpMessageKey = "updateScriptFileName.help")
    public String getUpdateScriptFileName() { return updateScriptFileName; }
    public void setUpdateScriptFileName(final String updateScriptFileName) { this.updateScriptFileName = updateScriptFileName; }

    @ConfigurationProperty(displayMessageKey = "deleteScriptFileName.display",
            groupMessageKey = "groovy.group", helpMessageKey = "deleteScriptFileName.help")
    public String getDeleteScriptFileName() { return deleteScriptFileName; }
    public void setDeleteScriptFileName(final String deleteScriptFileName) { this.deleteScriptFileName = deleteScriptFileName; }

    @ConfigurationProperty(displayMessageKey = "searchScriptFileName.display",
            groupMessageKey = "groovy.group", helpMessageKey = "searchScriptFileName.help")
    public String getSearchScriptFileName() { return searchScriptFileName; }
    public void setSearchScriptFileName(final String searchScriptFileName) { this.searchScriptFileName = searchScriptFileName; }

    @ConfigurationProperty(displayMessageKey = "testScriptFileName.display",
            groupMessageKey = "groovy.group", helpMessageKey = "testScriptFileName.help")
    public String getTestScriptFileName() { return testScriptFileName; }
    public void setTestScriptFileName(final String testScriptFileName) { this.testScriptFileName = testScriptFileName; }

    /**
     * The base holds no state of its own; subclasses release theirs and call this.
     */
    @Override
    public void release() {
    }
}
