package rewrite.rewriter;

/**
 * An exception indicating that a policy item cannot be enforced.
 */
public class UnenforceableException extends Exception {
  /**
   * Thrown, for example, when states would require subclassing a final class.
   */
  public UnenforceableException(String message) {
    super(message);
  }
}
