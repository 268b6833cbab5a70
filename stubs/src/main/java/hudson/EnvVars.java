// Stand-in for Jenkins core, which is not served here: a build's environment variables.
package hudson;

import java.util.Map;
import java.util.TreeMap;

public class EnvVars extends TreeMap<String, String> {

    /**
     * Names compare case-sensitively here, while Jenkins's EnvVars ignores case.
     */
    public EnvVars() {
    }

    public EnvVars(Map<String, String> m) {
        super(m);
    }
}
