/*
 * Holds one card category as received from the server and keeps it in the local store. Jackson
 * fills the annotated fields and setters, and store() writes the instance through Cupboard to the
 * content provider. The field lists are held in transient arrays. preStore serializes them into
 * the byte arrays before each put, and the getters rebuild them from those bytes when an instance
 * read back from the store has no arrays yet. Register and apply process types arrive as digit
 * strings that the predicate methods compare. getDescriptionForWizard uses these predicates to
 * choose between server text and a fallback resource string for each wizard screen.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.AbstractWizardActivity;
import com.dalmevik.pasnl.activities.WizardCardChooseActivity_;
import com.dalmevik.pasnl.activities.WizardConfirmActivity_;
import com.dalmevik.pasnl.activities.WizardFormActivity_;
import com.dalmevik.pasnl.activities.WizardFormValidationActivity_;
import com.dalmevik.pasnl.activities.WizardLoginActivity_;
import com.dalmevik.pasnl.activities.WizardPreRegisterActivity_;
import com.dalmevik.pasnl.activities.WizardPreScanActivity_;
import com.dalmevik.pasnl.activities.WizardTemporaryActivity_;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;

import org.codehaus.jackson.annotate.JsonProperty;

// protected transient fields are not serialized by jackson or saved into db, use the byte arrays for this
public class CardIdea extends SuccessResponse {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LOGO = "logo";
    public static final String EXTRA_DEFAULTLABEL = "defaultlabel";
    public static final String EXTRA_FORM = "apply_form";
    public static final String EXTRA_FIELDS = "fields";
    public static final String EXTRA_FIELDS_VALUES = "field_values";

    @JsonProperty protected String name;
    @JsonProperty protected String beveiligdinfo;
    @JsonProperty protected String description;
    @JsonProperty protected String descriptionNew;
    @JsonProperty protected String descriptionExisting;
    @JsonProperty protected String descriptionPartial;
    @JsonProperty protected String descriptionValidation;
    @JsonProperty protected String website;
    /**
     * Filled from the JSON key "logo"; preStore may rewrite it before saving.
     */
    @JsonProperty("logo") protected String logoUri;
    @JsonProperty protected int createdAccountId;
    @JsonProperty protected int modifiedAccountId;
    @JsonProperty protected int baseCardId;
    @JsonProperty protected String barcodeType;
    @JsonProperty protected String stampCardAppliedUrl;
    @JsonProperty protected String stampCardInactiveUrl;
    @JsonProperty protected String redeemMethod;
    @JsonProperty protected String hasTransactions;
    @JsonProperty protected String luid;

    /**
     * Visibility flags arrive as ints; hasBarcode adds isBarcodeSideVisible and
     * isFrontSideBarcodeVisible, so any positive sum counts as having a barcode.
     */
    @JsonProperty protected int isRemote;
    @JsonProperty protected int isActive;
    @JsonProperty protected int isBarcodeSideVisible;
    @JsonProperty protected int isFrontSideBarcodeVisible;
    @JsonProperty protected int isFrontSideVisible;
    @JsonProperty protected int isBackSideVisible;

    /**
     * isProtected is true only when this is exactly 0; every other value, including negative ones,
     * counts as unprotected.
     */
    @JsonProperty protected int omitValidation;

    @JsonProperty protected String defaultLabel;

    /**
     * registerProcessType codes tested below: "0" barcode only, "1" barcode plus security form,
     * "2" sub cards, "3" nothing required, "4" security form, "5" fields only, "6" barcode plus
     * fields. applyProcessType codes: "0" nothing, "1" webform, "2" form.
     */
    @JsonProperty protected String registerProcessType;
    @JsonProperty protected String applyProcessType;
    @JsonProperty protected String enrichProfileType;

    /**
     * The can* predicates treat only the exact string "1" as true, so null, "0" or "true" all mean
     * false.
     */
    @JsonProperty protected String canAddNew;
    @JsonProperty protected String canAddExisting;

    @JsonProperty protected String cardType;
    @JsonProperty protected String termsAndConditionsUrl;

    // non JSON storage of date / will be treated by the setters
    protected Date createdDatetime;
    /**
     * Set only through the String setters below, which parse with PasNL.parseDate; a
     * ParseException propagates out of the setter to the caller.
     */
    protected Date modifiedDatetime;


    // transient non-JSON fields.
    protected transient Field[] fields;
    /**
     * Cache for getFields and getValidationFields, filled either by Jackson or lazily from the
     * byte arrays.
     */
    protected transient Field[] validationFields;

    /**
     * Persisted form of the field arrays. preStore writes these, and the getters read them when
     * the transient arrays are empty.
     */
    protected byte[] fieldsBA;
    protected byte[] validationFieldsBA;


    /**
     * Set from the JSON "id" through setId and used as the row selection key in getCardIdea. It
     * stays null until set, and getTemplateUri then formats it as "null".
     */
    protected Long _id;
    private transient boolean mIsHeader = false;

    @JsonProperty
    protected void setCreatedDatetime(String createdDatetime) throws ParseException {
        this.createdDatetime = PasNL.parseDate(createdDatetime);
    }

    @JsonProperty
    protected void setId(long id) {
        this._id = id;
    }

    public Long getId() {
        return _id;
    }

    @JsonProperty
    protected void setModifiedDatetime(String modifiedDatetime) throws ParseException {
        this.modifiedDatetime = PasNL.parseDate(modifiedDatetime);
    }


    public boolean hasProtectionInfo() {

        if ( beveiligdinfo == null || beveiligdinfo.trim().length() <= 0 || (beveiligdinfo.length() <= 1 && beveiligdinfo.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }
    public String getProtectionInfo() {
        return beveiligdinfo;
    }

    /**
     * Uses the same emptiness rule as hasProtectionInfo, applied to description.
     */
    public boolean hasDescription() {

        if (description == null || description.trim().length() <= 0 || (description.length() <= 1 && description.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }
    public String getDescription() {
        return description;
    }

    public boolean hasDescriptionPartial() {

        if (descriptionPartial == null || descriptionPartial.trim().length() <= 0 || (descriptionPartial.length() <= 1 && descriptionPartial.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }
    public String getDescriptionPartial() {
        return descriptionPartial;
    }

    @JsonProperty
    protected void setFields(Field[] fields) {
        // Jackson stores the array unfiltered. While it is non-empty, getFields returns it as-is,
        // including barcode and inactive entries.
        this.fields = fields;
    }

    /*
        STRIPS THE FIELDS FROM UNWANTED FIELDS (BARCODE)
     */
    public Field[] getFields() {

        // Falls back to the bytes only when no array is cached. The active, non-barcode entries
        // are then cached in fields, so later calls skip deserialization. On a RuntimeException,
        // including a failed cast, the trace is printed and fields keeps its null or empty value.
        if (fields == null || fields.length == 0) {

            if (fieldsBA != null) {
                try {
                    Field[] receivedFields = (Field[]) PasNL.deserialize(fieldsBA);
                    ArrayList<Field> totalFields = new ArrayList<Field>();

                    for (Field f : receivedFields) {
                        // skip barcode and total barcodes
                        if (f.isActive && !f.isBarcode()) {
                            totalFields.add(f);
                        }
                    }

                    fields = totalFields.toArray(new Field[totalFields.size()]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        return fields;
    }

    /*
        RETURNS FULL FIELD OBJECT WITH ALL FIELDS, INCLUDING BARCODE
     */
    public Field[] getAllFields() {

        // Whenever fieldsBA exists, the list is rebuilt from the bytes on every call and nothing
        // is cached. Only inactive entries and the total barcode are dropped, so barcode fields
        // stay in. The result falls back to fields when fieldsBA is null or deserialization fails.
        if (fields == null || fields.length == 0 || fieldsBA != null) {

            if (fieldsBA != null) {
                try {
                    Field[] receivedFields = (Field[]) PasNL.deserialize(fieldsBA);
                    ArrayList<Field> totalFields = new ArrayList<Field>();

                    for (Field f : receivedFields) {
                        // skip only the total barcode
                        if (f.isActive && !f.isTotalBarcode()) {
                            totalFields.add(f);
                        }
                    }

                    return totalFields.toArray(new Field[totalFields.size()]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        return fields;
    }

    public boolean hasTotalBarcode() {

        // Looks only in the bytes, and only while fields is null or empty. With a non-empty fields
        // array it returns false without checking.
        if (fields == null || fields.length == 0) {
            if (fieldsBA != null) {

                try {
                    Field[] receivedFields = (Field[]) PasNL.deserialize(fieldsBA);

                    for (Field f : receivedFields) {
                        if (f.isActive && f.isTotalBarcode()) {
                            return true;
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
        }

        return false;
    }

    @JsonProperty
    protected void setValidationFields(Field[] fields) {
        this.validationFields = fields;
    }
    public Field[] getValidationFields() {
        // Unlike getFields, the result is neither filtered nor wrapped in try/catch, so a
        // deserialization failure reaches the caller.
        if (validationFields == null || validationFields.length == 0) {

            if (validationFieldsBA != null) {
               validationFields = (Field[]) PasNL.deserialize(validationFieldsBA);

            }
        }
        return validationFields;
    } // subfields of fields for cards without form.

    @Override
    public String toString(){

        return  "_id: " + _id +
        "\nbarcodeType: " + barcodeType +
        "\nbeveiligdinfo: " + beveiligdinfo +
        "\ncreatedAccountId: " + createdAccountId +
        "\ndescription: " + description +
        "\nisActive: " + isActive +
        "\nisBacksideVisible: " + isBackSideVisible +
        "\nisBarcodeSideVisible: " + isBarcodeSideVisible +
        "\nisFrontBarcodeSideVisible: " + isFrontSideBarcodeVisible +
        "\nisFrontSideVisible: " + isFrontSideVisible +
        "\nisRemote: " + isRemote +
                "\nlogo: " + logoUri +
                "\nluid: " + luid +
        "\nmodifiedAccountId: " + modifiedAccountId +
        "\nmodifiedDatetime: " + modifiedDatetime +
        "\nname: " + name +
        "\nomitValidation: " + omitValidation +
        "\nwebsite: " + website +
        "\ndefaultLabel: " + defaultLabel;

    }

    public String getTitle(){
        return name;
    }

    /*** HEADER CRAP ***/

    public void setHeader(boolean isHeader){
        this.mIsHeader = isHeader;
    }

    public boolean isHeader(){
        return this.mIsHeader;
    }



    // is there any barcode to add?
    public boolean hasBarcode(){

        // Example: isBarcodeSideVisible 1 and isFrontSideBarcodeVisible 0 give 1 > 0, which is
        // true; both 0 give false.
        return isBarcodeSideVisible + isFrontSideBarcodeVisible > 0;
    }

    public String getLogoUri(){
        return logoUri == null ? null : logoUri;
    }

    public String getTemplateUri(){
        // Builds the template URL with the category id query parameter set to _id through %s.
        return  String.format(Locale.getDefault(),"https://api.cardwallet.example/api/v2/card/template?categoryid=%s",this._id);
    }
    public static CardIdea getCardIdea(Context context, long id){

        // A -1 id returns null without querying. Otherwise the call returns the row in the card
        // ideas URI whose _id matches.
        if (id == -1L) return null;

        return CupboardFactory.cupboard().withContext(context)
                .query(Config.ALL_CARD_IDEAS_URI, CardIdea.class)
                .withSelection("_id=?", id +"")
                .get();

    }

    public String getBarcodeType(){
        return barcodeType;
    }

    public String getWebsite(){
        return website == null ? "" : website;
    }

    public boolean canAddNewCard(){
        return canAddNew != null && canAddNew.equals("1");
    }

    public Uri store(Context context) {

        // Must run before put. Cupboard saves the byte arrays, not the transient arrays, so
        // skipping this step would store stale or missing fields.
        preStore();

        Uri uri = CupboardFactory.cupboard().withContext(context).put(Config.CARD_IDEA_URI, this);

        Log.i("pasnl", "CardIdea " + name + " stored at " + uri);
        return uri;
    }

    private void preStore(){
        // Bytes are only overwritten when an array exists, so an instance whose arrays were never
        // loaded keeps its stored bytes.
        if (fields != null) fieldsBA = PasNL.serialize(fields);
        if (validationFields != null) validationFieldsBA = PasNL.serialize(validationFields);

        // collapse the double slash in front of "modules" in the logo path
        if (logoUri != null && logoUri.contains("//"))
            logoUri = logoUri.replace("//modules", "/modules");
    }

    public boolean hasCardTransaction(){
       // Unlike the can* checks, this comparison ignores case, which only matters for letters; the
       // expected value is "1".
       return hasTransactions != null && hasTransactions.equalsIgnoreCase("1");
    }


    public boolean isProtected(){
        return omitValidation == 0;
    }

    public int getOmitValidation(){
        return omitValidation;
    }

    /* cards that MAY contain an activation code. */
    public boolean isActivationCodeProtected(){

        // A card counts as activation-code protected when its register type is "4", or when any
        // field from getFields is named exactly "activationCode". Fields that getFields filtered
        // out are not considered.
        if (registrationRequiresSecurityForm()){
            return true;
        }

        Field[] allFields = getFields();
        if (allFields == null){
            return false;
        }

        boolean foundActivationCode = false;
            for (Field f : allFields){
                if (f.name.equals("activationCode")){
                    foundActivationCode = true;
                    break;
                }
            }

        return foundActivationCode;
    }

    public String getEnrichProfileType(){
        // Null maps to "", so hasEnrichProfileType is false both for a missing value and for an
        // empty one.
        return enrichProfileType == null ? "" : enrichProfileType;
    }

    public boolean hasEnrichProfileType(){
        return !getEnrichProfileType().equals("");
    }
    public Date getDateModified(){
        return modifiedDatetime;
    }

    public String getCaptionByName(String name){
        // Searches getAllFields, so barcode fields can match. The comparison ignores case, and ""
        // is returned when fields are missing or nothing matches.
        Field[] allFields = getAllFields();
        if (allFields == null) {
            return "";
        }
        for (Field field : allFields){
            if (name.equalsIgnoreCase(field.name)){
                return field.caption;
            }
        }

        return "";
    }

    public boolean hasStampCard(){
        return this.cardType != null && this.cardType.equals("ctStampCard");
    }

    /* NORMAL MEMBERCARD WHICH JUST CONTAIN FIELD INPUT
    * WITHOUT FORMS OR POS_CHECK DURING REGISTER ACTION */
    public boolean hasNothingRequired(){
        return registerProcessType != null && registerProcessType.equals("3");
    }

    /**
     *  apply new methods.
     */

    public int getApplyProcessType(){
        // Integer.parseInt throws NumberFormatException when applyProcessType is null or not
        // numeric. The string predicates below never throw.
        return Integer.parseInt(applyProcessType);
    }

    public String getTermsAndConditionsUrl(){
        return termsAndConditionsUrl;
    }
    public boolean canAddExistingCard(){ return (canAddExisting != null && canAddExisting.equals("1")); }

    /**
     * Tests the same code "1" as registrationRequiresBarcodeAndSecurityForm.
     */
    public boolean hasBarcodeAndValidation() { return (registerProcessType != null && registerProcessType.equals("1")); }


    public boolean hasSubCards() {
        return (registerProcessType != null && registerProcessType.equals("2"));
    }

    public boolean registrationRequiresOnlyBarcode(){return (registerProcessType != null && registerProcessType.equals("0")); }
    public boolean registrationRequiresOnlyFields(){return (registerProcessType != null && registerProcessType.equals("5")); }
    public boolean registrationRequiresBarcodeAndFields(){return (registerProcessType != null && registerProcessType.equals("6")); }
    public boolean registrationRequiresBarcodeAndSecurityForm() {
        return (registerProcessType != null && registerProcessType.equals("1"));
    }

    public boolean registrationRequiresSecurityForm(){return (registerProcessType != null && registerProcessType.equals("4")); }

    public boolean applianceRequiresNothing(){return (applyProcessType != null && applyProcessType.equals("0")); }
    public boolean applianceRequiresWebform(){return (applyProcessType != null && applyProcessType.equals("1")); }
    public boolean applianceRequiresForm(){return (applyProcessType != null && applyProcessType.equals("2")); }


    public boolean hasDescriptionExisting(){
        if ( descriptionExisting == null || descriptionExisting.trim().length() <= 0 || (descriptionExisting.length() <= 1 && descriptionExisting.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }

    public boolean hasDescriptionNew(){
        if ( descriptionNew == null || descriptionNew.trim().length() <= 0 || (descriptionNew.length() <= 1 && descriptionNew.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }

    public boolean hasDescriptionValidation(){
        if ( descriptionValidation == null || descriptionValidation.trim().length() <= 0 || (descriptionValidation.length() <= 1 && descriptionValidation.charAt(0) == '\u200B')){
            return false;
        } else {
            return true;
        }
    }



    public String getDescriptionForWizard(AbstractWizardActivity abstractWizardActivity) {

        // Each branch returns the server text when its has* check passes, and otherwise the
        // matching resource string. For example, the choose screen with an empty description gets
        // wizard_description_choose.
        if (abstractWizardActivity instanceof WizardCardChooseActivity_){
            return hasDescription() ? description : abstractWizardActivity.getResources().getString(R.string.wizard_description_choose);
        }

        if (abstractWizardActivity instanceof WizardLoginActivity_){

            /* two flavors of login, login voor bestaande klantnummer of activatiecode.
             * zonder beide opties, alleen login voor bestaande kaarten. */
            if (canAddNewCard() && canAddExistingCard()){
                // Here canAddNew and canAddExisting are both "1", so existing-customer text is
                // preferred. Otherwise the general description is used.
                return hasDescriptionExisting() ? descriptionExisting : abstractWizardActivity.getResources().getString(R.string.wizard_description_activation_code);
            }else{
                return hasDescription() ? description : abstractWizardActivity.getResources().getString(R.string.wizard_description_activation_code);
            }

        }

        if (abstractWizardActivity instanceof WizardConfirmActivity_){
            // The USE_CARD_APPLY extra on the launching intent selects the apply text
            // (descriptionNew). Without it, the register text (descriptionExisting) is used.
            if (abstractWizardActivity.getIntent().hasExtra(WizardConfirmActivity_.USE_CARD_APPLY)) {
                return hasDescriptionNew() ? descriptionNew : abstractWizardActivity.getResources().getString(R.string.wizard_description_apply);
            }else{
                return hasDescriptionExisting() ? descriptionExisting : abstractWizardActivity.getResources().getString(R.string.wizard_description_register);
            }
        }

        if (abstractWizardActivity instanceof WizardTemporaryActivity_){

            return hasDescriptionPartial() ? descriptionPartial :  abstractWizardActivity.getResources().getString(R.string.wizard_description_temporary);
        }

        if (abstractWizardActivity instanceof WizardPreScanActivity_){

            if (registrationRequiresBarcodeAndSecurityForm()){
                return hasDescriptionExisting() ? descriptionExisting : abstractWizardActivity.getResources().getString(R.string.wizard_description_prescan);
            }else {
                return hasDescription() ? description : abstractWizardActivity.getResources().getString(R.string.wizard_description_prescan);
            }
        }

        if (abstractWizardActivity instanceof WizardFormActivity_){

            // In edit mode the form screen always shows the resource string and ignores server
            // text.
            if (abstractWizardActivity.isInEditMode()){
                return abstractWizardActivity.getResources().getString(R.string.wizard_description_form);
            } else {
                if (registrationRequiresBarcodeAndFields()) {
                    return hasDescriptionExisting() ? descriptionExisting : abstractWizardActivity.getResources().getString(R.string.wizard_description_form);
                }else{
                    return hasDescription() ? description : abstractWizardActivity.getResources().getString(R.string.wizard_description_form);
                }
            }
        }

        if (abstractWizardActivity instanceof WizardFormValidationActivity_){

            return hasDescriptionValidation() ? descriptionValidation : abstractWizardActivity.getResources().getString(R.string.wizard_description_validation);
        }


        if (abstractWizardActivity instanceof WizardPreRegisterActivity_){

            return hasDescriptionNew() ? descriptionNew : abstractWizardActivity.getResources().getString(R.string.wizard_description_apply);
        }

        // Any activity type not listed above gets an empty description.
        return "";
    }

    public String getDefaultLabel(){
        return defaultLabel;
    }

    @JsonProperty
    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

}
