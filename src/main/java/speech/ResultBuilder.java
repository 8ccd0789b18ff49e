/*
 * Turns an analyzed offline action into the result JSON string.
 */
package speech;

public interface ResultBuilder {
    String buildResult();
}
