package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CardListResponse extends SuccessResponse  {

    @JsonProperty
    public int total;

    @JsonProperty
    public Card[] rowset;

    @JsonProperty
    public UnclassifiedCard[] rowsetUnclassified;

    @JsonProperty
    public int totalUnclassified;

    @JsonProperty
    public DeletedCard[] deleted;

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class UnclassifiedCard {

        // accountVerfiedid
        // name
        // barcode type
        // membership
        // fields
        // label


        @JsonProperty
        public Long id;

        @JsonProperty
        public String name;

        @JsonProperty
        public String image;

        @JsonProperty
        public String label;

        @JsonProperty
        public String barcodeType;

        @JsonProperty
        public String membership;

        @JsonProperty
        public String ownername;

        @JsonProperty
        public String dateOfExpiration;

        @JsonProperty
        public String field3;

        @JsonProperty
        public String field4;

        /**
         * membership becomes the barcode. ownername, dateOfExpiration, field3 and field4 become
         * fields in that order, each created even when its value is null.
         */
        public Card getCard() {

            // CONVERT THIS UNCLASSIFIED CARD INTO A REGULAR CARD
            Card card = new Card();

            card.setAccountVerifiedId(id);
            card.setBarcode(membership);
            card.setBarcodeType(this.barcodeType);
            card.setName(name);
            card.setUnclassifiedImageUrl(image);

            Field[] fields = new Field[] {
                    new Field("", 0, "ownerName", ownername, "default", false),
                    new Field("", 1, "dateOfExpiration", dateOfExpiration, "default", false),
                    new Field("", 2, "field3", field3, "default", false),
                    new Field("", 3, "field4", field4, "default", false)
            };

            card.setFieldsFromArray(fields);

            card.setLabel(label);

            return card;
        }
    }


    public boolean hasDeletedCards(){
        return deleted != null && deleted.length > 0;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Cards (");
        sb.append(total);
        sb.append("):\n");
        for (Card card : rowset){
            sb.append(card);
            sb.append("\n");
        }
        return sb.toString();
    }


    public boolean hasCards() {
        // True if any count or array says so, so a nonzero total with a null rowset still counts
        // as having cards.
        return total > 0 || (rowset != null && rowset.length > 0) || totalUnclassified > 0 || (rowsetUnclassified != null && rowsetUnclassified.length > 0);
    }
}
