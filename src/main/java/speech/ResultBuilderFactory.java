package speech;

public class ResultBuilderFactory {
    public ResultBuilderFactory() {
    }

    /**
     * Any product type other than "lite" gets FullResultBuilder.
     */
    public static ResultBuilder create(ActionHandler analyzer) {
        return SpeechConfig.getProductType().equals("lite") ? new LiteResultBuilder(analyzer) : new FullResultBuilder(analyzer);
    }
}
