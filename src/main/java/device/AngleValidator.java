package device;

/** The display angles the player can turn its content to. */
public final class AngleValidator {
  private AngleValidator() {}

  public static boolean isValid(int angle) {
    return angle == 0 || angle == 90 || angle == 180 || angle == 270;
  }
}
