package com.talsaro.iptvapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099751;
        public static int white = 2131100400;

        private color() {
        }
    }

    public static final class drawable {
        public static int argentina = 2131230840;
        public static int bolivia = 2131230843;
        public static int brasil = 2131230844;
        public static int card_selector = 2131230853;
        public static int catalog_background = 2131230854;
        public static int catalog_category_selector = 2131230855;
        public static int catalog_panel = 2131230856;
        public static int catalog_poster_placeholder = 2131230857;
        public static int catalog_poster_selector = 2131230858;
        public static int catalog_status_background = 2131230859;
        public static int category_selector = 2131230860;
        public static int chile = 2131230861;
        public static int colombia = 2131230862;
        public static int costa_rica = 2131230863;
        public static int ecuador = 2131230869;
        public static int el_salvador = 2131230870;
        public static int espana = 2131230871;
        public static int estados_unidos = 2131230872;
        public static int guatemala = 2131230954;
        public static int home_background = 2131230955;
        public static int home_background_overlay = 2131230956;
        public static int home_card_clip = 2131230957;
        public static int home_card_focus_selector = 2131230958;
        public static int home_card_overlay = 2131230959;
        public static int home_icon_background = 2131230960;
        public static int home_live = 2131230961;
        public static int home_movies = 2131230962;
        public static int home_primary_card_selector = 2131230963;
        public static int home_quick_card_selector = 2131230964;
        public static int home_reality = 2131230965;
        public static int home_screen_bg = 2131230966;
        public static int home_series = 2131230967;
        public static int home_sports = 2131230968;
        public static int home_spot_scrim = 2131230969;
        public static int honduras = 2131230970;
        public static int ic_launcher_background = 2131230981;
        public static int ic_launcher_foreground = 2131230982;
        public static int ic_search = 2131230990;
        public static int ic_sections_chevron_left = 2131230992;
        public static int ic_sections_chevron_right = 2131230993;
        public static int live_channel_logo_frame = 2131230994;
        public static int live_country_card_base = 2131230995;
        public static int live_country_card_bg = 2131230996;
        public static int live_country_card_selector = 2131230997;
        public static int live_country_name_badge = 2131230998;
        public static int live_country_text_gradient = 2131230999;
        public static int live_player_overlay = 2131231000;

        public static int live_sections_arrow_background = 2131231001;

        public static int live_sections_fade_left = 2131231002;

        public static int live_sections_fade_right = 2131231003;

        public static int login_button_selector = 2131231004;

        public static int login_input_selector = 2131231005;

        public static int login_panel = 2131231006;

        public static int logout_selector = 2131231007;

        public static int mexico = 2131231030;

        public static int movie_detail_bottom_scrim = 2131231031;

        public static int movie_detail_play_selector = 2131231032;

        public static int movie_detail_poster_frame = 2131231033;

        public static int movie_detail_secondary_selector = 2131231034;

        public static int movie_detail_side_scrim = 2131231035;

        public static int multiview_mode_selector = 2131231073;

        public static int multiview_slot_selector = 2131231074;

        public static int multiview_status_bg = 2131231075;

        public static int nicaragua = 2131231077;

        public static int panama = 2131231091;

        public static int paraguay = 2131231092;

        public static int peru = 2131231093;

        public static int poster_image_clip = 2131231094;

        public static int puerto_rico = 2131231095;

        public static int republica_dominicana = 2131231096;

        public static int search_input_selector = 2131231097;

        public static int settings_row_selector = 2131231098;

        public static int uruguay = 2131231102;

        public static int venezuela = 2131231103;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountContainer = 2131361840;

        public static int brandContainer = 2131361891;

        public static int btnFavoriteMovie = 2131361892;

        public static int btnFavoriteSeries = 2131361893;

        public static int btnHideSearchKeyboard = 2131361894;

        public static int btnLogin = 2131361895;

        public static int btnLogout = 2131361896;

        public static int btnMultiFour = 2131361897;

        public static int btnMultiTwo = 2131361898;

        public static int btnPickerReality = 2131361899;

        public static int btnPickerSearch = 2131361900;

        public static int btnPickerSports = 2131361901;

        public static int btnPickerTv = 2131361902;

        public static int btnPlayMovie = 2131361903;

        public static int btnQuickSearch = 2131361904;

        public static int btnRemoveFavoriteMovie = 2131361905;

        public static int btnRemoveFavoriteSeries = 2131361906;

        public static int btnSearchLiveChannels = 2131361907;

        public static int btnSearchMovies = 2131361908;

        public static int btnSearchSeries = 2131361909;

        public static int btnSettings = 2131361910;

        public static int cardLive = 2131361915;

        public static int cardMovies = 2131361916;

        public static int cardMultiView = 2131361917;

        public static int cardReality = 2131361918;

        public static int cardSeries = 2131361919;

        public static int cardSports = 2131361920;

        public static int catalogSearchRoot = 2131361922;

        public static int categoryPanel = 2131361923;

        public static int categoryRoot = 2131361924;

        public static int editCatalogSearch = 2131361994;

        public static int editPassword = 2131361995;

        public static int editUsername = 2131361996;

        public static int episodeRoot = 2131362005;

        public static int imgChannelLogo = 2131362102;

        public static int imgCountryFlag = 2131362103;

        public static int imgLiveChannelLogo = 2131362104;

        public static int imgMovieBackdrop = 2131362105;

        public static int imgMovieDetailPoster = 2131362106;

        public static int imgMoviePoster = 2131362107;

        public static int imgReality = 2131362108;

        public static int imgSearchPoster = 2131362109;

        public static int imgSeriesBackdrop = 2131362110;

        public static int imgSeriesCover = 2131362111;

        public static int imgSeriesDetailCover = 2131362112;

        public static int imgSports = 2131362113;

        public static int liveLeftPanel = 2131362135;

        public static int liveRightPanel = 2131362136;

        public static int liveZapOverlay = 2131362137;

        public static int loginBottomSpacer = 2131362138;

        public static int loginBrand = 2131362139;

        public static int loginPanel = 2131362140;

        public static int loginRoot = 2131362141;

        public static int loginScroll = 2131362142;

        public static int mainCardsContainer = 2131362144;

        public static int movieRoot = 2131362180;

        public static int moviesContentHeader = 2131362181;

        public static int multiArea = 2131362205;

        public static int multiBottomRow = 2131362206;

        public static int multiPlayer1 = 2131362207;

        public static int multiPlayer2 = 2131362208;

        public static int multiPlayer3 = 2131362209;

        public static int multiPlayer4 = 2131362210;

        public static int multiSlot1 = 2131362211;

        public static int multiSlot2 = 2131362212;

        public static int multiSlot3 = 2131362213;

        public static int multiSlot4 = 2131362214;

        public static int multiTopRow = 2131362215;

        public static int pickerFoldersPanel = 2131362267;

        public static int pickerGroupsPanel = 2131362268;

        public static int pickerSectionsContainer = 2131362269;

        public static int pickerSectionsStrip = 2131362270;

        public static int playerView = 2131362272;

        public static int progressLogin = 2131362277;

        public static int progressSeriesResume = 2131362278;

        public static int quickBrandContainer = 2131362281;

        public static int quickCardsContainer = 2131362282;

        public static int quickCategoryPanel = 2131362283;

        public static int quickCategoryRoot = 2131362284;

        public static int quickContentHeader = 2131362285;

        public static int quickTitleRow = 2131362286;

        public static int recyclerCatalogSearchResults = 2131362290;

        public static int recyclerCategories = 2131362291;

        public static int recyclerChannels = 2131362292;

        public static int recyclerEpisodes = 2131362293;

        public static int recyclerLiveSections = 2131362294;

        public static int recyclerMovies = 2131362295;

        public static int recyclerPickerChannels = 2131362296;

        public static int recyclerPickerFolders = 2131362297;

        public static int recyclerPickerGroups = 2131362298;

        public static int recyclerQuickCategories = 2131362299;

        public static int recyclerQuickChannels = 2131362300;

        public static int recyclerSeasons = 2131362301;

        public static int recyclerSeries = 2131362302;

        public static int recyclerSeriesCategories = 2131362303;

        public static int rowAboutSettings = 2131362311;

        public static int rowGeneralSettings = 2131362312;

        public static int rowHideProtected = 2131362313;

        public static int rowLockNow = 2131362314;

        public static int rowMultiViewSettings = 2131362315;

        public static int rowParental = 2131362316;

        public static int rowParentalSettings = 2131362317;

        public static int rowPin = 2131362318;

        public static int rowPlayerAll = 2131362319;

        public static int rowPlayerFallback = 2131362320;

        public static int rowPlayerLive = 2131362321;

        public static int rowPlayerMovies = 2131362322;

        public static int rowPlayerMultiview = 2131362323;

        public static int rowPlayerReality = 2131362324;

        public static int rowPlayerSeries = 2131362325;

        public static int rowPlayerSettings = 2131362326;

        public static int rowPlayerSports = 2131362327;

        public static int searchBrandContainer = 2131362339;

        public static int searchResultRoot = 2131362340;

        public static int searchResultsViewport = 2131362341;

        public static int seasonRoot = 2131362352;

        public static int sectionsContainer = 2131362353;

        public static int seriesCategoryPanel = 2131362357;

        public static int seriesCategoryRoot = 2131362358;

        public static int seriesContentHeader = 2131362359;

        public static int seriesGridViewport = 2131362360;

        public static int seriesRoot = 2131362361;

        public static int settingsMenuContainer = 2131362362;

        public static int settingsRoot = 2131362363;

        public static int settingsScrollView = 2131362364;

        public static int splashLogo = 2131362383;

        public static int txtAboutVersion = 2131362453;

        public static int txtCatalogSearchCount = 2131362454;

        public static int txtCatalogSearchStatus = 2131362455;

        public static int txtCatalogSearchTitle = 2131362456;

        public static int txtCategoryName = 2131362457;

        public static int txtChannelCount = 2131362458;

        public static int txtChannelName = 2131362459;

        public static int txtConnectionStatus = 2131362460;

        public static int txtCountryMeta = 2131362461;

        public static int txtCurrentCategory = 2131362462;

        public static int txtCurrentCountry = 2131362463;

        public static int txtCurrentSeriesCategory = 2131362464;

        public static int txtEpisodeNumber = 2131362465;

        public static int txtEpisodeTitle = 2131362466;

        public static int txtExplore = 2131362467;

        public static int txtFocusedMovieName = 2131362468;

        public static int txtFocusedSeriesName = 2131362469;

        public static int txtLiveChannelName = 2131362470;

        public static int txtLiveCountryName = 2131362471;

        public static int txtLiveFolderName = 2131362472;

        public static int txtLiveLeftTitle = 2131362473;

        public static int txtLiveSectionName = 2131362474;

        public static int txtLiveZapFolder = 2131362475;

        public static int txtLiveZapName = 2131362476;

        public static int txtLiveZapNumber = 2131362477;

        public static int txtLoginStatus = 2131362478;

        public static int txtLoginTitle = 2131362479;

        public static int txtMoreSearchResults = 2131362480;

        public static int txtMovieCount = 2131362481;

        public static int txtMovieDetailTitle = 2131362482;

        public static int txtMovieGenre = 2131362483;

        public static int txtMovieMetadata = 2131362484;

        public static int txtMovieName = 2131362485;

        public static int txtMoviePlot = 2131362486;

        public static int txtMovieTitle = 2131362487;

        public static int txtMoviesStatus = 2131362488;

        public static int txtMoviesTitle = 2131362489;

        public static int txtMultiAudioStatus = 2131362490;

        public static int txtMultiEmpty1 = 2131362491;

        public static int txtMultiEmpty2 = 2131362492;

        public static int txtMultiEmpty3 = 2131362493;

        public static int txtMultiEmpty4 = 2131362494;

        public static int txtMultiName1 = 2131362495;

        public static int txtMultiName2 = 2131362496;

        public static int txtMultiName3 = 2131362497;

        public static int txtMultiName4 = 2131362498;

        public static int txtMultiViewPlayerValue = 2131362499;

        public static int txtPickerBreadcrumb = 2131362500;

        public static int txtPickerChannelCount = 2131362501;

        public static int txtPickerFoldersTitle = 2131362502;

        public static int txtPickerGroupsTitle = 2131362503;

        public static int txtPickerStatus = 2131362504;

        public static int txtPlayerStatus = 2131362505;

        public static int txtQuickAccess = 2131362506;

        public static int txtQuickCategoryName = 2131362507;

        public static int txtQuickChannelCount = 2131362508;

        public static int txtQuickCurrentCategory = 2131362509;

        public static int txtQuickStatus = 2131362510;

        public static int txtQuickTitle = 2131362511;

        public static int txtRealityTitle = 2131362512;

        public static int txtResultsLabel = 2131362513;

        public static int txtSearchResultTitle = 2131362514;

        public static int txtSeasonName = 2131362515;

        public static int txtSectionsLeftIndicator = 2131362516;

        public static int txtSectionsRightIndicator = 2131362517;

        public static int txtSectionsStatus = 2131362518;

        public static int txtSeriesCategoryName = 2131362519;

        public static int txtSeriesCount = 2131362520;

        public static int txtSeriesDetailTitle = 2131362521;

        public static int txtSeriesEpisodeInfo = 2131362522;

        public static int txtSeriesGenre = 2131362523;

        public static int txtSeriesMetadata = 2131362524;

        public static int txtSeriesName = 2131362525;

        public static int txtSeriesPlot = 2131362526;

        public static int txtSeriesResumeInfo = 2131362527;

        public static int txtSeriesStatus = 2131362528;

        public static int txtSeriesTitle = 2131362529;

        public static int txtSettingsVersion = 2131362530;

        public static int txtSportsTitle = 2131362531;

        public static int txtUsername = 2131362532;

        public static int viewCountryDim = 2131362540;

        public static int viewSectionsLeftFade = 2131362541;

        public static int viewSectionsRightFade = 2131362542;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;

        public static int activity_catalog_search = 2131558429;

        public static int activity_general_settings = 2131558430;

        public static int activity_live_tv = 2131558431;

        public static int activity_login = 2131558432;

        public static int activity_main = 2131558433;

        public static int activity_movie_detail = 2131558434;

        public static int activity_movies = 2131558435;

        public static int activity_multiview = 2131558436;

        public static int activity_multiview_channel_picker = 2131558437;

        public static int activity_multiview_settings = 2131558438;

        public static int activity_parental_control_settings = 2131558439;

        public static int activity_player = 2131558440;

        public static int activity_player_settings = 2131558441;

        public static int activity_quick_access = 2131558442;

        public static int activity_series = 2131558443;

        public static int activity_series_detail = 2131558444;

        public static int activity_settings = 2131558445;

        public static int activity_splash = 2131558446;

        public static int item_catalog_search_result = 2131558475;

        public static int item_category = 2131558476;

        public static int item_channel = 2131558477;

        public static int item_live_channel_grid = 2131558478;

        public static int item_live_country = 2131558479;

        public static int item_live_folder = 2131558480;

        public static int item_live_section = 2131558481;

        public static int item_movie = 2131558482;

        public static int item_movie_category = 2131558483;

        public static int item_movie_poster = 2131558484;

        public static int item_quick_category = 2131558485;

        public static int item_series = 2131558486;

        public static int item_series_category = 2131558487;

        public static int item_series_episode = 2131558488;

        public static int item_series_season = 2131558489;

        public static int view_app_background = 2131558551;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_IPTVApp = 2131886169;

        public static int SettingsRow = 2131886454;

        public static int Theme_IPTVApp = 2131886665;

        public static int Theme_NexPlayTV_Splash = 2131886740;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
