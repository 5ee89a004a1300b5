/*
 * Immutable holder for the intro screen's content: logo and background images, header and subtitle
 * text, and three flags for whether the register, login and trial buttons are offered. All values
 * are set once in the constructor and only read through getters.
 */
package sk.quavebex.smartiptv.data;

public class IntroScreenData {
    private String logo;
    private String background;
    private boolean registerButton;
    private boolean loginButton;
    private boolean trialButton;
    private String header;
    private String subTitle;

    /**
     * Argument order matters: the booleans go register, login, trial, and the strings after them
     * go header, subtitle. Swapped arguments still compile but show the wrong content.
     */
    public IntroScreenData(String logo, String background, boolean registerButton, boolean loginButton, boolean trialButton, String header, String subTitle) {
        this.logo = logo;
        this.background = background;
        this.registerButton = registerButton;
        this.loginButton = loginButton;
        this.trialButton = trialButton;
        this.header = header;
        this.subTitle = subTitle;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }

    public boolean isRegisterButton() {
        return registerButton;
    }

    public boolean isLoginButton() {
        return loginButton;
    }

    public boolean isTrialButton() {
        return trialButton;
    }

    public String getHeader() {
        return header;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
