/*
 * Common return type of ActionFactory's creators; analyze returns an untyped Object.
 */
package speech;

public interface ActionHandler {
    Object analyze(String methodName);
}
