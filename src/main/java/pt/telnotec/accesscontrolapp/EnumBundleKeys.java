package pt.telnotec.accesscontrolapp;

/**
 * enum para usar nos bundles
 */
public enum EnumBundleKeys {
    /**
     * Constant names serve as bundle keys, so renaming one breaks lookups of values stored under
     * the old name.
     */
    EVENT_LIST, EVENT, SESSION_ID,VALIDATION,CONSULT_ACTIONS
}
