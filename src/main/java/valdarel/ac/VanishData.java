/*
 * Holds a vanish mode plus the player UUIDs that EXCEPT and ONLY modes consult.
 */
package valdarel.ac;

import java.util.List;
import java.util.UUID;

public class VanishData {
    /**
     * EXCEPT and ONLY use exceptions; ALL ignores them.
     */
    public enum Mode { ALL, EXCEPT, ONLY }

    private Mode mode;
    private List<UUID> exceptions;

    public VanishData(Mode mode, List<UUID> exceptions) {
        this.mode = mode;
        // The list is stored as passed in, with no copy made here.
        this.exceptions = exceptions;
    }

    public Mode getMode()            {return mode;}
    public List<UUID> getExceptions() {return exceptions;}
}
