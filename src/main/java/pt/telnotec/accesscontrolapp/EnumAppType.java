package pt.telnotec.accesscontrolapp;

/**
 * enum para o tipo de aplicaçao/motor de leitor cartoes
 */
public enum EnumAppType {
    /**
     * Only the constant names carry meaning here, and BuildConfig picks one per build flavor.
     */
    FULL, EXPRESS, ACTIVATE_TAG
}
