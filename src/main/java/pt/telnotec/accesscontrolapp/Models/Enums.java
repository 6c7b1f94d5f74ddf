/*
 * Groups the small enums the app uses for scan method, LED color, beep kind, tag type and consult
 * actions. Two further enums map ok and error sounds to raw resource ids from the generated R
 * class.
 */
package pt.telnotec.accesscontrolapp.Models;

import pt.telnotec.accesscontrolapp.R;

public class Enums {
    public enum ScanType{
        SCAN,
        MANUAL
    }

    public enum Led{
        NONE,
        RED,
        GREEN,
        ORANGE
    }

    public enum Beep{
        NONE,
        OK,
        ERROR,
        WARNING
    }

    public enum TagType{
        NONE,
        NFC,
        BARCODE
    }

    public enum CONSULT_ACTIONS{
        REGISTERS,
        UNIQUE_ACCESSES,
        ACCESES_BY_DOOR,
        ZONE_STATE
    }

    /**
     * Each constant stores the raw resource id passed to its constructor and returns it from
     * getSoundRes. SoundsError below works the same way.
     */
    public enum SoundsOk {
        SCAN_OK(R.raw.scan_ok),
        BEEP_OK(R.raw.beep_ok);

        int soundRes;

        SoundsOk(int soundRes) {
            this.soundRes = soundRes;
        }

        public int getSoundRes() {
            return soundRes;
        }
    }

    public enum SoundsError {
        SCAN_ERROR(R.raw.scan_error),
        BEEP_ERROR(R.raw.beep_error);

        int soundRes;

        SoundsError(int soundRes) {
            this.soundRes = soundRes;
        }

        public int getSoundRes() {
            return soundRes;
        }
    }
}
