// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the error that the local
// store gives to a listener, with Bmob's numeric code.
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
