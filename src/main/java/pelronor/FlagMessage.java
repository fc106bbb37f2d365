/*
 * A mutable holder that pairs a boolean result with a text message through getters and setters;
 * the two fields default to false and null.
 */
package pelronor;

class FlagMessage {
    private boolean flag;
    private String message;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
