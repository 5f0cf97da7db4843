/*
 * Collects CSS selectors for elements of the web app's pages: the title, the login forms, the
 * bottom-navigation tabs, the account switcher and the logout links. These are static strings for
 * code that queries the page; they change nothing by themselves.
 */
package io.zalvolix.smartplan.Util;

public class Selector {
    /**
     * Points at the header paragraph inside the navigation wrapper.
     */
    public static String title = "body > div.nav_wrap > div > div > div > p";
    
    public static String loginInput = "#id_login_user_email";
    public static String passwordInput = "#id_login_user_password";
    public static String loginButton = "#login > form > div > div.login_email.btn-block";
    
    /**
     * Selectors for a second, separate login form whose fields use different ids from the main
     * form.
     */
    public static String facebookLoginInput = "#m_login_email";
    public static String facebookPasswordInput = "#m_login_password";
    public static String facebookLoginButton = "#u_0_5";
    public static String loginFacebookButton = "#login > form > div > div.facebookLoginBtn.ready";
    
    /**
     * nth-child is 1-based, so these match the first three bottom-navigation links in page order.
     */
    public static String meTab = "body > div.bottom-nav > ul > li:nth-child(1) > a";
    public static String schedulesTab = "body > div.bottom-nav > ul > li:nth-child(2) > a";
    public static String employeesTab = "body > div.bottom-nav > ul > li:nth-child(3) > a";
    
    public static String changeAccount = "#user-settings-nav > ul > li.account-switcher > p";
    
    /**
     * Switcher entries are chosen by position only, so reordering the menu breaks them.
     */
    public static String changeAccountWebloftet = "#user-settings-nav > ul > li.account-switcher > ul > li:nth-child(2) > a";
    public static String changeAccountBager = "#user-settings-nav > ul > li.account-switcher > ul > li:nth-child(1) > a";
    public static String changeAccountTest2 = "#user-settings-nav > ul > li.account-switcher > ul > li:nth-child(3) > a";
    public static String changeAccountSupport = "#user-settings-nav > ul > li.account-switcher > ul > li:nth-child(4) > a";
    
    /**
     * The launchpad lists the same accounts in a different order than the switcher dropdown.
     */
    public static String accountSmartplanWebloftet = "#launchpad > div > ul > li:nth-child(3) > a";
    public static String accountSmartplanBager = "#launchpad > div > ul > li:nth-child(1) > a";
    public static String accountSmartplanTest2 = "#launchpad > div > ul > li:nth-child(4) > a";
    public static String accountSmartplanSupport = "#launchpad > div > ul > li:nth-child(2) > a";
    
    /**
     * The logout item moves from third to fourth place when the account switcher is present.
     */
    public static String logoutButtonWithAccounts = "#user-settings-nav > ul > li:nth-child(4) > a";
    public static String logoutButtonSolo = "#user-settings-nav > ul > li:nth-child(3) > a";
}
