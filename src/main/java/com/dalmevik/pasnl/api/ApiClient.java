package com.dalmevik.pasnl.api;

import org.springframework.web.client.RestTemplate;

/**
 * The methods should be blocking methods. They should be run on background threads and not the UI thread.
 */
public interface ApiClient {
    // DEVICE

    public SuccessResponse registerDevice(RegisterRequest registerRequest);
    public SuccessResponse deviceSetPushId(DeviceSetPushIdRequest setPushIdRequest);


    // WEBSERVICES
    public Ad[] fetchAdsForCard(int categoryId, String cardNumberPresentAtDbf);
    /**
     * Fetches by device; fetchAdsForCard fetches by category and card number.
     */
    public Ad[] fetchAds(String deviceId);
    public Coupon[] fetchAllCoupons(String deviceId, int numberOfMonthsAndCardNumberType);
    public Message[] fetchAllMessages(String deviceId, int numberOfMonthsAndCardNumberType);
    public Message[] fetchCardMessages(int categoryId, int numberOfMonthsAndCardNumberType, String cardAtDbfNumberPresent);
    public Coupon[] fetchCoupons(String deviceId, int categoryId, int limit, String status);
    /**
     * Takes a coupon id but answers with a Message, not a Coupon.
     */
    public Message fetchCoupon(int couponId) ;
    /**
     * getTokenType is passed as a String here, while CardApiTokenResponse reads it back as an int.
     */
    public CardApiTokenResponse getCardToken(String email, String getTokenType, String cardNumberPresentAtDbf, String newCard);
    public BootstrapcacheResponse  bootstrapCache(String deviceId);
    public ExpiredResponse fetchExpiredCards(String deviceId);
    /**
     * Same parameters as cardLogin; the two stay separate calls.
     */
    public CardLoginResponse cardPollLogin( int categoryId, String sid );

    public HelpResponse fetchHelp();
    public VersionCurrentResponse versionCurrent();


    // ACCOUNT
    public AccountConnectResponse connectAccount(AccountConnectRequest accountConnectRequest);
    /**
     * connectAccount, updateDeviceForAccount and registerDeviceToAccount all take the same request
     * and response types. Only the method chosen decides the operation.
     */
    public AccountConnectResponse updateDeviceForAccount(AccountConnectRequest accountConnectRequest);
    public AccountConnectResponse registerDeviceToAccount(AccountConnectRequest accountConnectRequest);
    public SuccessResponse unregisterAccount(AccountUnregisterRequest accountUnregisterRequest);
    public SuccessResponse updateEmail(AccountUpdateEmail accountUpdateEmail);
    public SuccessResponse updatePassword(AccountUpdatePassword accountUpdatePassword);
    public SuccessResponse createAccount(AccountCreateRequest accountCreateRequest);
    public SuccessResponse deleteAccount(AccountDeleteRequest accountDeleteRequest);
    /**
     * deviceid comes first, then accountId; both are Strings, so a swap still compiles.
     */
    public AccountValidResponse validateAccount(String deviceid, String accountId);
    public SuccessResponse sendEmailConfirmation(String deviceid);    
    public SuccessResponse sendEmailConfirmationChange(String email);

    // CARDS

    public CardListResponse fetchUserCards(String deviceid);
    /**
     * categoryID is a long here, while the other category ids in this interface are int.
     */
    public CardIdeaListResponse fetchSubCards(String deviceid,long categoryID);
    public CardIdeaListResponse fetchAllCards(String deviceid);
    public CardCheckResponse cardCheck( String barcode, int categoryId );
    public CardRegistrationResponse cardPreRegistration(int categoryId);
    public CardApplyResponse cardApply(CardApplyRequest cardApplyRequest);
    public CardRegistrationResponse cardPostRegistration(int cardID);
    public CardLoginResponse cardLogin(int categoryId, String sid);
    /**
     * These card calls answer with CardBalanceResponse, whose shouldRefreshToken tells a caller
     * when to fetch a new token.
     */
    public CardBalanceResponse addPunchcode(AddPunchcodeRequest addPunchcodeRequest);
    public CardBalanceResponse redeemBalance(CardPunchRequest cardPunchRequest);
    public CardBalanceResponse updateProfile(ProfileUpdateRequest profileUpdateRequest);
    public SuccessResponse deleteCard(DeleteCardRequest deleteCardRequest);

    /**
     * Create and update share CreateCardResponse; the request type alone tells them apart.
     */
    public CreateCardResponse createCard(CreateCardRequest createCardRequest);
    public CreateCardResponse updateCard(EditCardRequest editCardRequest);

    public CreateCardResponse createUnclassifiedCard(CreateUnclassifiedCard createUnclassifiedCard);
    public CreateCardResponse updateUnclassified(EditUnclassifiedCardRequest editUnclassifiedCardRequest);
    public SuccessResponse deleteUnclassifedCard(DeleteUnclassifiedCardRequest deleteUnclassifiedCardRequest);

    /**
     * deviceid and deviceId are separate String arguments, so their order matters.
     */
    public CardBalanceResponse fetchCardBalance( String deviceid, int categoryId, String deviceId, String barcode);

    public CardStatusResponse fetchStatussesOfAllCards( String deviceid);
    public SuccessResponse sendStatistic(StatisticRequest statisticRequest);

    public SuccessResponse deleteCoupon(DeleteCouponRequest deleteCouponRequest);
    public RedeemCouponResponse redeemCoupon(RedeemCouponRequest redeemCouponRequest);
    public SuccessResponse couponMarkAsRead(CouponMarkAsRead couponMarkAsRead);

    public SuccessResponse deleteMessage(DeleteMessageRequest deleteMessageRequest);
    public SuccessResponse messageMarkAsRead(MessageMarkAsRead messageMarkAsRead);

    /**
     * Get the transactions of a page of a period of a card.
     * @param deviceId Device Id
     * @param from Lower bound of the period
     * @param until Upper bound of the period
     * @param page The page requested.
     * @param pageSize The number of records in each page.
     * @param order The order of the records.
     * @return Transaction response.
     */
    public CardTransactionListResponse fetchTransactions(String deviceId, String from, String until, int page, String pageSize, String order);

    // support methods
    public RestTemplate getRestTemplate();

    /**
     * Pairs with getRestTemplate so the template behind these calls can be swapped.
     */
    public void setRestTemplate(RestTemplate restTemplate);

}
