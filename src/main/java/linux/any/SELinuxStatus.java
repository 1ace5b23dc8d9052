/*
 * A mutable holder for three SELinux values, each a plain String with its own getter and setter.
 * Nothing is checked, trimmed or derived, and no field has a default, so every getter returns null
 * until its setter has been called.
 */
package linux.any;

/**
 * SELinux status as reported by sestatus.
 */
public class SELinuxStatus {

    //SELinux status, e.g. enabled or disabled
    private String status;

    //Current mode, e.g. enforcing
    private String currentMode;

    //Mode from config file
    private String configFileMode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }

    public String getConfigFileMode() {
        return configFileMode;
    }

    public void setConfigFileMode(String configFileMode) {
        this.configFileMode = configFileMode;
    }
}
