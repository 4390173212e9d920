/*
 * Immutable holder for a purchase token that can be created only through its builder, and the
 * builder refuses to build until a token has been set.
 */
package billing;

public final class PurchaseData {
    private String purchaseToken;

    private PurchaseData() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private Builder() {
        }

        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public PurchaseData build() {
            // A null token is rejected here, and the field is assigned nowhere else, so
            // getPurchaseToken on a built instance never returns null.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }

            PurchaseData data = new PurchaseData();
            data.purchaseToken = purchaseToken;
            return data;
        }

    }
}
