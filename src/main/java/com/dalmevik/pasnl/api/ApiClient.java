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
    public Ad[] fetchAdsForCard(int categoryId, String deviceId);
    /**
     * Fetches by device; fetchAdsForCard fetches by category and device.
     */
    public Ad[] fetchAds(String deviceId);
    public Coupon[] fetchAllCoupons(String deviceId, int imageWidth);
    public Message[] fetchAllMessages(String deviceId, int imageWidth);
    public Message[] fetchCardMessages(int categoryId, int imageWidth, String deviceId);
    public Coupon[] fetchCoupons(String deviceId, int imageWidth, int categoryId, String barcode);
    /**
     * Takes a coupon id but answers with a Message, not a Coupon.
     */
    public Message fetchCoupon(int couponId) ;
    public CardApiTokenResponse getCardToken(String categoryId, String barcode, String password, String deviceId);
    public BootstrapcacheResponse  bootstrapCache(String deviceId);
    public ExpiredResponse fetchExpiredCards(String deviceId);
    /**
     * Same parameters as cardLogin; the two stay separate calls.
     */
    public CardLoginResponse cardPollLogin( int categoryId, String deviceId );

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
    public SuccessResponse sendEmailConfirmation(String email);    
    public SuccessResponse sendEmailConfirmationChange(String email);

    // CARDS

    public CardListResponse fetchUserCards(String deviceid);
    /**
     * basecardid is a long here, while the category ids in this interface are int.
     */
    public CardIdeaListResponse fetchSubCards(String deviceid,long basecardid);
    public CardIdeaListResponse fetchAllCards(String deviceid);
    public CardCheckResponse cardCheck( String barcode, int categoryId );
    public CardRegistrationResponse cardPreRegistration(int categoryId);
    public CardApplyResponse cardApply(CardApplyRequest cardApplyRequest);
    public CardRegistrationResponse cardPostRegistration(int categoryId);
    public CardLoginResponse cardLogin(int categoryId, String deviceId);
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
     * barcode, deviceId and token are separate String arguments, so their order matters.
     */
    public CardBalanceResponse fetchCardBalance( String barcode, int categoryId, String deviceId, String token);

    public CardStatusResponse fetchStatussesOfAllCards( String deviceid);
    public SuccessResponse sendStatistic(StatisticRequest statisticRequest);

    public SuccessResponse deleteCoupon(DeleteCouponRequest deleteCouponRequest);
    public RedeemCouponResponse redeemCoupon(RedeemCouponRequest redeemCouponRequest);
    public SuccessResponse couponMarkAsRead(CouponMarkAsRead couponMarkAsRead);

    public SuccessResponse deleteMessage(DeleteMessageRequest deleteMessageRequest);
    public SuccessResponse messageMarkAsRead(MessageMarkAsRead messageMarkAsRead);

    /**
     * Get the transactions of a period of a card.
     * @param barcode Barcode of the card
     * @param datefrom Lower bound of the period
     * @param dateuntil Upper bound of the period
     * @param categoryId Category id of the card
     * @param deviceId Device Id
     * @param token Token of the card
     * @return Transaction response.
     */
    public CardTransactionListResponse fetchTransactions(String barcode, String datefrom, String dateuntil, int categoryId, String deviceId, String token);

    // support methods
    public RestTemplate getRestTemplate();

    /**
     * Pairs with getRestTemplate so the template behind these calls can be swapped.
     */
    public void setRestTemplate(RestTemplate restTemplate);

}
