/*
 * Holds program-wide constants: the display name and version, stage and application-type codes,
 * the names MainFrame registers its cards under, and relative paths to the config, image and
 * registry resources.
 */
package lorlaTix;

public class Constance {

    public static final String PROGRAM_NAME = "TDID LorlaTix V.2";
    public static final String PROGRAM_VERSION = "2.1";

    public static final String PROGRAM_STAGE_GEN_KEY = "genKey";
    public static final String PROGRAM_STAGE_INSTALL_CERT = "installCert";

    public static final String APPLICATION_TYPE_NEW = "NEW";
    public static final String APPLICATION_TYPE_RENEW = "REN";

    /**
     * Each card name must equal the key used when MainFrame adds the panel, because
     * CardLayout.show silently ignores names it does not know.
     */
    public static final String LOGIN_PANEL_CARD = "loginPanelCard";
    public static final String SELECT_KEYSTORE_TYPE_CARD = "selectKeyStoreTypeCard";
    public static final String NEWCERT_PANEL_CARD = "newCertPanelCard";
    public static final String RENEW_CERT_PANEL_CARD = "renewCertPanelCard";
    public static final String DRIVER_PANEL_CARD = "driverPanelCard";
    public static final String TOKEN_PANEL_CARD = "tokenPanelCard";
    public static final String CERT_PANEL_CARD = "certPanelCard";
    public static final String KEY_AND_CERT_PANEL_CARD = "keyAndCertPanelCard";
    public static final String PASSWORD_PANEL_CARD = "passwordPanelCard";
    
    /**
     * These paths resolve against the working directory, so the program must be started from the
     * folder that contains res.
     */
    public static final String LOG_CONFIGURATION_PATH = "./res/config/logConfiguration.con";
    public static final String PROPERTIES_PATH = "./res/config/prop.properties";
    public static final String TMPPATH_PATH = "./res/config/path.tmp";
    public static final String IMAGES_FOLDER_PATH = "./res/images/";
    public static final String TOKEN_REGISTRY_PATH = "./res/token_registry.reg";

    public static final int APPID_LENGTH = 26;
    public static final int POSITION_ADD_CSR = 5;
}
