/*
 * PropertyMap subtype, with no added members, that carries per-event properties.
 */
package speech;

public class EventProperties extends PropertyMap {

}
