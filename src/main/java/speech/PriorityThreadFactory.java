package speech;

/**
 * The hotword recognizers' name for a NamedThreadFactory.
 */
public class PriorityThreadFactory extends NamedThreadFactory {
    public PriorityThreadFactory(String name, int priority) {
        super(name, priority);
    }
}
