package sgn.sangganet;

/** 홈 앱이 뱃지 숫자를 지원하지 않을 때 던지는 예외 */
public class BadgesNotSupportedException extends Exception {
    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
