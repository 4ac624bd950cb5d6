package com.aldevex;

/**
 * String resource ids referenced from code.
 */
public final class ResourceIds2 {
    public static final int mapLegendTitle = R.string.map_legend_title;

    public static final int msgRestartingUpdate = R.string.msg_restarting_update;
    public static final int errorLowStorage = R.string.error_low_storage;
    public static final int errorUpdateFailed = R.string.error_update_failed;

	public static final int avatarTransition = R.string.avatarTransition;
	public static final int nameTransition = R.string.nameTransition;
	public static final int contactVerifyNameMessage = R.string.contactVerifyNameMessage;
	public static final int contactSavingText = R.string.contactSavingText;
	public static final int contactRejectedMessage = R.string.contactRejectedMessage;
	public static final int contactEnterNameMessage = R.string.contactEnterNameMessage;
	public static final int contactHeaderAgent = R.string.contactHeaderAgent;
	public static final int contactHeaderDefault = R.string.contactHeaderDefault;

	public static final int chat = R.string.chat;
	public static final int chat_with = R.string.chat_with;
	public static final int chatNotReadyMessage = R.string.chatNotReadyMessage;
	public static final int contactsPermissionRationale = R.string.contactsPermissionRationale;
	public static final int messagesTitle = R.string.messagesTitle;
	public static final int conversationsTitle = R.string.conversationsTitle;
	public static final int conversationDeleted = R.string.conversationDeleted;
	public static final int conversationRestored = R.string.conversationRestored;
	public static final int undo = R.string.undo;
	public static final int emptyTitleNoIdx = R.string.emptyTitleNoIdx;
	public static final int emptySubtitleNoIdx = R.string.emptySubtitleNoIdx;
	public static final int contact_verification_pending = R.string.contact_verification_pending;
	public static final int default_agency_name = R.string.default_agency_name;
	public static final int group_chat = R.string.group_chat;
	public static final int invalid_participants_title = R.string.invalid_participants_title;
	public static final int invalid_participants_message = R.string.invalid_participants_message;
	public static final int new_message = R.string.new_message;
	public static final int set_as_your_agent = R.string.set_as_your_agent;
	public static final int share_app_greeting = R.string.share_app_greeting;
	public static final int share_app_title_agent = R.string.share_app_title_agent;
	public static final int share_app_title_consumer = R.string.share_app_title_consumer;

	/**
	 * Each value is a compile-time constant, so javac copies it into every class that reads it.
	 * After changing a value here, recompile all callers, or they keep the old number.
	 */
	public final static int resourceUpperA = 2131755099;
	public final static int resourceUpperB = 2131755100;
	public final static int resourceUpperC = 2131755101;
	public final static int resourceUpperD = 2131755102;
	public final static int resourceUpperE = 2131755103;
	public final static int resourceUpperF = 2131755104;
	public final static int resourceUpperG = 2131755105;
	public final static int resourceUpperH = 2131755107;
	public final static int resourceUpperI = 2131755110;
	public final static int resourceUpperJ = 2131755111;
	public final static int resourceUpperK = 2131755113;
	public final static int resourceUpperL = 2131755115;
	public final static int resourceUpperM = 2131755116;
	public final static int resourceUpperN = 2131755118;
	public final static int resourceUpperO = 2131755128;
	public final static int resourceUpperP = 2131755129;
	public final static int resourceUpperQ = 2131755130;
	/**
	 * The R entry of each uppercase group is named resourceUpperR0, resourceUpperR0_0,
	 * resourceUpperR0_1_1 and so on, not letter plus group digit. Code that builds these names
	 * from a letter and a digit would not find it, so refer to it by its exact name.
	 */
	public final static int resourceUpperR0 = 2131755132;
	public final static int resourceUpperS = 2131755151;
	public final static int resourceUpperT = 2131755153;
	public final static int resourceUpperU = 2131755155;
	public final static int resourceUpperV = 2131755156;
	public final static int resourceUpperW = 2131755157;
	public final static int resourceUpperX = 2131755158;
	public final static int resourceUpperY = 2131755162;
	public final static int resourceUpperZ = 2131755164;
	
	/**
	 * The second uppercase group starts above every value in the first group: 2131755266 is
	 * greater than 2131755164. Each later group likewise starts above the end of the one before
	 * it, so the whole uppercase block rises in declaration order.
	 */
	public final static int resourceUpperA0 = 2131755266;
	public final static int resourceUpperB0 = 2131755268;
	public final static int resourceUpperC0 = 2131755269;
	public final static int resourceUpperD0 = 2131755270;
	public final static int resourceUpperE0 = 2131755271;
	public final static int resourceUpperF0 = 2131755273;
	public final static int resourceUpperG0 = 2131755274;
	public final static int resourceUpperH0 = 2131755275;
	public final static int resourceUpperI0 = 2131755279;
	public final static int resourceUpperJ0 = 2131755280;
	public final static int resourceUpperK0 = 2131755282;
	public final static int resourceUpperL0 = 2131755288;
	public final static int resourceUpperM0 = 2131755299;
	public final static int resourceUpperN0 = 2131755306;
	public final static int resourceUpperO0 = 2131755310;
	public final static int resourceUpperP0 = 2131755314;
	public final static int resourceUpperQ0 = 2131755316;
	/**
	 * This is the R entry of the digit-0 uppercase group. Its name adds "_0" so it does not clash
	 * with resourceUpperR0 in the first group.
	 */
	public final static int resourceUpperR0_0 = 2131755321;
	public final static int resourceUpperS0 = 2131755324;
	public final static int resourceUpperT0 = 2131755329;
	public final static int resourceUpperU0 = 2131755331;
	public final static int resourceUpperV0 = 2131755332;
	public final static int resourceUpperW0 = 2131755334;
	public final static int resourceUpperX0 = 2131755335;
	public final static int resourceUpperY0 = 2131755338;
	public final static int resourceUpperZ0 = 2131755347;
	
	/**
	 * The digit-1 uppercase group starts at 2131755412, above resourceUpperZ0 (2131755347).
	 */
	public final static int resourceUpperA1 = 2131755412;
	public final static int resourceUpperB1 = 2131755413;
	public final static int resourceUpperC1 = 2131755414;
	public final static int resourceUpperD1 = 2131755415;
	public final static int resourceUpperE1 = 2131755416;
	public final static int resourceUpperF1 = 2131755417;
	public final static int resourceUpperG1 = 2131755422;
	public final static int resourceUpperH1 = 2131755428;
	public final static int resourceUpperI1 = 2131755430;
	public final static int resourceUpperJ1 = 2131755432;
	public final static int resourceUpperK1 = 2131755433;
	public final static int resourceUpperL1 = 2131755440;
	public final static int resourceUpperM1 = 2131755445;
	public final static int resourceUpperN1 = 2131755446;
	public final static int resourceUpperO1 = 2131755447;
	public final static int resourceUpperP1 = 2131755448;
	public final static int resourceUpperQ1 = 2131755449;
	/**
	 * This is the R entry of the digit-1 group. Its suffix repeats the group digit, and the same
	 * pattern follows in the groups below.
	 */
	public final static int resourceUpperR0_1_1 = 2131755453;
	public final static int resourceUpperS1 = 2131755454;
	public final static int resourceUpperT1 = 2131755455;
	public final static int resourceUpperU1 = 2131755456;
	public final static int resourceUpperV1 = 2131755460;
	public final static int resourceUpperW1 = 2131755461;
	public final static int resourceUpperX1 = 2131755463;
	public final static int resourceUpperY1 = 2131755471;
	public final static int resourceUpperZ1 = 2131755476;
	
	/**
	 * The digit-2 uppercase group starts at 2131755685, above resourceUpperZ1 (2131755476).
	 */
	public final static int resourceUpperA2 = 2131755685;
	public final static int resourceUpperB2 = 2131755686;
	public final static int resourceUpperC2 = 2131755687;
	public final static int resourceUpperD2 = 2131755688;
	public final static int resourceUpperE2 = 2131755693;
	public final static int resourceUpperF2 = 2131755695;
	public final static int resourceUpperG2 = 2131755698;
	public final static int resourceUpperH2 = 2131755699;
	public final static int resourceUpperI2 = 2131755700;
	public final static int resourceUpperJ2 = 2131755701;
	public final static int resourceUpperK2 = 2131755705;
	public final static int resourceUpperL2 = 2131755708;
	public final static int resourceUpperM2 = 2131755709;
	public final static int resourceUpperN2 = 2131755710;
	public final static int resourceUpperO2 = 2131755711;
	public final static int resourceUpperP2 = 2131755712;
	public final static int resourceUpperQ2 = 2131755713;
	public final static int resourceUpperR0_2_2 = 2131755714;
	public final static int resourceUpperS2 = 2131755715;
	public final static int resourceUpperT2 = 2131755717;
	public final static int resourceUpperU2 = 2131755718;
	/**
	 * The step from resourceUpperU2 (2131755718) to this value (2131755754) is larger than
	 * elsewhere in the group. The ids in between are not named here.
	 */
	public final static int resourceUpperV2 = 2131755754;
	public final static int resourceUpperW2 = 2131755756;
	public final static int resourceUpperX2 = 2131755757;
	public final static int resourceUpperY2 = 2131755758;
	public final static int resourceUpperZ2 = 2131755764;
	
	/**
	 * The digit-3 uppercase group starts at 2131755825, above resourceUpperZ2 (2131755764).
	 */
	public final static int resourceUpperA3 = 2131755825;
	public final static int resourceUpperB3 = 2131755826;
	public final static int resourceUpperC3 = 2131755827;
	public final static int resourceUpperD3 = 2131755828;
	public final static int resourceUpperE3 = 2131755829;
	public final static int resourceUpperF3 = 2131755830;
	public final static int resourceUpperG3 = 2131755831;
	public final static int resourceUpperH3 = 2131755832;
	public final static int resourceUpperI3 = 2131755833;
	public final static int resourceUpperJ3 = 2131755837;
	public final static int resourceUpperK3 = 2131755839;
	public final static int resourceUpperL3 = 2131755841;
	public final static int resourceUpperM3 = 2131755846;
	public final static int resourceUpperN3 = 2131755847;
	public final static int resourceUpperO3 = 2131755850;
	public final static int resourceUpperP3 = 2131755851;
	public final static int resourceUpperQ3 = 2131755852;
	public final static int resourceUpperR0_3_3 = 2131755853;
	public final static int resourceUpperS3 = 2131755854;
	public final static int resourceUpperT3 = 2131755855;
	public final static int resourceUpperU3 = 2131755856;
	public final static int resourceUpperV3 = 2131755862;
	public final static int resourceUpperW3 = 2131755865;
	public final static int resourceUpperX3 = 2131755866;
	public final static int resourceUpperY3 = 2131755877;
	public final static int resourceUpperZ3 = 2131755878;
	
	/**
	 * The digit-4 uppercase group starts at 2131755972, above resourceUpperZ3 (2131755878).
	 */
	public final static int resourceUpperA4 = 2131755972;
	public final static int resourceUpperB4 = 2131755973;
	public final static int resourceUpperC4 = 2131755976;
	public final static int resourceUpperD4 = 2131755977;
	public final static int resourceUpperE4 = 2131755978;
	public final static int resourceUpperF4 = 2131755979;
	public final static int resourceUpperG4 = 2131755980;
	public final static int resourceUpperH4 = 2131755981;
	public final static int resourceUpperI4 = 2131755982;
	public final static int resourceUpperJ4 = 2131755983;
	public final static int resourceUpperK4 = 2131755985;
	public final static int resourceUpperL4 = 2131755986;
	public final static int resourceUpperM4 = 2131755991;
	public final static int resourceUpperN4 = 2131755994;
	public final static int resourceUpperO4 = 2131755995;
	public final static int resourceUpperP4 = 2131756006;
	public final static int resourceUpperQ4 = 2131756007;
	public final static int resourceUpperR0_4_4 = 2131756009;
	public final static int resourceUpperS4 = 2131756011;
	public final static int resourceUpperT4 = 2131756013;
	public final static int resourceUpperU4 = 2131756015;
	public final static int resourceUpperV4 = 2131756021;
	public final static int resourceUpperW4 = 2131756022;
	public final static int resourceUpperX4 = 2131756023;
	public final static int resourceUpperY4 = 2131756024;
	public final static int resourceUpperZ4 = 2131756025;
	
	/**
	 * The digit-5 uppercase group starts at 2131756110, above resourceUpperZ4 (2131756025). It
	 * ends at 2131756253, the largest value in this class.
	 */
	public final static int resourceUpperA5 = 2131756110;
	public final static int resourceUpperB5 = 2131756112;
	public final static int resourceUpperC5 = 2131756114;
	public final static int resourceUpperD5 = 2131756116;
	/**
	 * The step from resourceUpperD5 (2131756116) to this value (2131756211) is about 95. The ids
	 * in between are not named here.
	 */
	public final static int resourceUpperE5 = 2131756211;
	public final static int resourceUpperF5 = 2131756216;
	public final static int resourceUpperG5 = 2131756217;
	public final static int resourceUpperH5 = 2131756218;
	public final static int resourceUpperI5 = 2131756219;
	public final static int resourceUpperJ5 = 2131756220;
	public final static int resourceUpperK5 = 2131756222;
	public final static int resourceUpperL5 = 2131756228;
	public final static int resourceUpperM5 = 2131756229;
	public final static int resourceUpperN5 = 2131756233;
	public final static int resourceUpperO5 = 2131756234;
	public final static int resourceUpperP5 = 2131756237;
	public final static int resourceUpperQ5 = 2131756239;
	public final static int resourceUpperR0_5_5 = 2131756240;
	public final static int resourceUpperS5 = 2131756241;
	public final static int resourceUpperT5 = 2131756242;
	public final static int resourceUpperU5 = 2131756244;
	public final static int resourceUpperV5 = 2131756245;
	public final static int resourceUpperW5 = 2131756247;
	public final static int resourceUpperX5 = 2131756248;
	public final static int resourceUpperY5 = 2131756250;
	public final static int resourceUpperZ5 = 2131756253;
	
	//Lowercase
	public final static int resourceLowerA = 2131755011;
	/**
	 * The plain lowercase names rise in declaration order. They start below every uppercase value:
	 * resourceLowerA, 2131755011, is the smallest number in the class. resourceLowerZ (2131755098)
	 * sits just under resourceUpperA (2131755099).
	 */
	public final static int resourceLowerB = 2131755041;
	public final static int resourceLowerC = 2131755044;
	public final static int resourceLowerD = 2131755045;
	public final static int resourceLowerE = 2131755046;
	public final static int resourceLowerF = 2131755049;
	public final static int resourceLowerG = 2131755054;
	public final static int resourceLowerH = 2131755055;
	public final static int resourceLowerI = 2131755057;
	public final static int resourceLowerJ = 2131755062;
	public final static int resourceLowerK = 2131755071;
	public final static int resourceLowerL = 2131755073;
	public final static int resourceLowerM = 2131755077;
	public final static int resourceLowerN = 2131755078;
	public final static int resourceLowerO = 2131755079;
	public final static int resourceLowerP = 2131755080;
	public final static int resourceLowerQ = 2131755085;
	public final static int resourceLowerR = 2131755086;
	public final static int resourceLowerS = 2131755087;
	public final static int resourceLowerT = 2131755088;
	public final static int resourceLowerU = 2131755091;
	public final static int resourceLowerV = 2131755094;
	public final static int resourceLowerW = 2131755095;
	public final static int resourceLowerX = 2131755096;
	public final static int resourceLowerY = 2131755097;
	public final static int resourceLowerZ = 2131755098;
	
	/**
	 * The lowercase entries that carry a digit are grouped by letter rather than by digit. Each
	 * group lists the same letter with digits 0 to 5 in turn.
	 */
	public final static int resourceLowerA0 = 2131755195;
	/**
	 * resourceLowerA1 (2131755349) falls just above resourceUpperZ0 (2131755347). The other
	 * lowercase digit-1 entries fall between the digit-0 and digit-1 uppercase groups in the same
	 * way.
	 */
	public final static int resourceLowerA1 = 2131755349;
	/**
	 * resourceLowerA2 (2131755479) falls just above resourceUpperZ1 (2131755476). So the lowercase
	 * digit-2 entries fall between the digit-1 and digit-2 uppercase groups.
	 */
	public final static int resourceLowerA2 = 2131755479;
	/**
	 * resourceLowerA3 (2131755765) falls just above resourceUpperZ2 (2131755764).
	 */
	public final static int resourceLowerA3 = 2131755765;
	/**
	 * resourceLowerA4 (2131755879) falls just above resourceUpperZ3 (2131755878).
	 */
	public final static int resourceLowerA4 = 2131755879;
	/**
	 * resourceLowerA5 (2131756027) falls just above resourceUpperZ4 (2131756025). resourceLowerZ5
	 * (2131756109) falls just below resourceUpperA5 (2131756110).
	 */
	public final static int resourceLowerA5 = 2131756027;
	
	public final static int resourceLowerB0 = 2131755202;
	public final static int resourceLowerB1 = 2131755355;
	public final static int resourceLowerB2 = 2131755482;
	public final static int resourceLowerB3 = 2131755766;
	public final static int resourceLowerB4 = 2131755881;
	public final static int resourceLowerB5 = 2131756028;
	
	public final static int resourceLowerC0 = 2131755203;
	public final static int resourceLowerC1 = 2131755356;
	public final static int resourceLowerC2 = 2131755490;
	public final static int resourceLowerC3 = 2131755768;
	public final static int resourceLowerC4 = 2131755888;
	public final static int resourceLowerC5 = 2131756030;
	
	public final static int resourceLowerD0 = 2131755207;
	public final static int resourceLowerD1 = 2131755357;
	public final static int resourceLowerD2 = 2131755491;
	public final static int resourceLowerD3 = 2131755770;
	public final static int resourceLowerD4 = 2131755894;
	public final static int resourceLowerD5 = 2131756032;
	
	public final static int resourceLowerE0 = 2131755208;
	public final static int resourceLowerE1 = 2131755358;
	public final static int resourceLowerE2 = 2131755503;
	public final static int resourceLowerE3 = 2131755776;
	public final static int resourceLowerE4 = 2131755895;
	public final static int resourceLowerE5 = 2131756036;
	
	public final static int resourceLowerF0 = 2131755209;
	public final static int resourceLowerF1 = 2131755360;
	public final static int resourceLowerF2 = 2131755504;
	public final static int resourceLowerF3 = 2131755785;
	public final static int resourceLowerF4 = 2131755896;
	public final static int resourceLowerF5 = 2131756037;
	
	public final static int resourceLowerG0 = 2131755211;
	public final static int resourceLowerG1 = 2131755366;
	/**
	 * The step from resourceLowerF2 (2131755504) to this value (2131755617) is 113, the largest
	 * within any lowercase digit column.
	 */
	public final static int resourceLowerG2 = 2131755617;
	public final static int resourceLowerG3 = 2131755787;
	public final static int resourceLowerG4 = 2131755897;
	public final static int resourceLowerG5 = 2131756041;
	
	public final static int resourceLowerH0 = 2131755217;
	public final static int resourceLowerH1 = 2131755369;
	public final static int resourceLowerH2 = 2131755618;
	public final static int resourceLowerH3 = 2131755788;
	public final static int resourceLowerH4 = 2131755898;
	public final static int resourceLowerH5 = 2131756042;
	
	public final static int resourceLowerI0 = 2131755219;
	public final static int resourceLowerI1 = 2131755370;
	public final static int resourceLowerI2 = 2131755620;
	public final static int resourceLowerI3 = 2131755789;
	public final static int resourceLowerI4 = 2131755899;
	public final static int resourceLowerI5 = 2131756044;
	
	public final static int resourceLowerJ0 = 2131755223;
	public final static int resourceLowerJ1 = 2131755372;
	public final static int resourceLowerJ2 = 2131755621;
	public final static int resourceLowerJ3 = 2131755792;
	public final static int resourceLowerJ4 = 2131755906;
	public final static int resourceLowerJ5 = 2131756045;
	
	public final static int resourceLowerK0 = 2131755228;
	public final static int resourceLowerK1 = 2131755373;
	public final static int resourceLowerK2 = 2131755623;
	public final static int resourceLowerK3 = 2131755793;
	public final static int resourceLowerK4 = 2131755911;
	public final static int resourceLowerK5 = 2131756050;
	
	public final static int resourceLowerL0 = 2131755230;
	public final static int resourceLowerL1 = 2131755374;
	public final static int resourceLowerL2 = 2131755627;
	public final static int resourceLowerL3 = 2131755794;
	public final static int resourceLowerL4 = 2131755938;
	public final static int resourceLowerL5 = 2131756062;
	
	public final static int resourceLowerM0 = 2131755231;
	public final static int resourceLowerM1 = 2131755375;
	public final static int resourceLowerM2 = 2131755632;
	public final static int resourceLowerM3 = 2131755796;
	public final static int resourceLowerM4 = 2131755939;
	public final static int resourceLowerM5 = 2131756063;
	
	public final static int resourceLowerN0 = 2131755232;
	public final static int resourceLowerN1 = 2131755376;
	public final static int resourceLowerN2 = 2131755633;
	public final static int resourceLowerN3 = 2131755797;
	public final static int resourceLowerN4 = 2131755940;
	public final static int resourceLowerN5 = 2131756064;
	
	public final static int resourceLowerO0 = 2131755233;
	public final static int resourceLowerO1 = 2131755377;
	public final static int resourceLowerO2 = 2131755634;
	public final static int resourceLowerO3 = 2131755799;
	public final static int resourceLowerO4 = 2131755942;
	public final static int resourceLowerO5 = 2131756066;
	
	public final static int resourceLowerP0 = 2131755237;
	public final static int resourceLowerP1 = 2131755379;
	public final static int resourceLowerP2 = 2131755637;
	public final static int resourceLowerP3 = 2131755800;
	public final static int resourceLowerP4 = 2131755945;
	public final static int resourceLowerP5 = 2131756073;
	
	public final static int resourceLowerQ0 = 2131755238;
	/**
	 * This value is 16 above resourceLowerP1 (2131755379), a wider step than its neighbours in the
	 * digit-1 column.
	 */
	public final static int resourceLowerQ1 = 2131755395;
	public final static int resourceLowerQ2 = 2131755644;
	public final static int resourceLowerQ3 = 2131755802;
	public final static int resourceLowerQ4 = 2131755947;
	public final static int resourceLowerQ5 = 2131756075;
	
	public final static int resourceLowerR0 = 2131755240;
	public final static int resourceLowerR1 = 2131755396;
	public final static int resourceLowerR2 = 2131755646;
	public final static int resourceLowerR3 = 2131755806;
	public final static int resourceLowerR4 = 2131755950;
	public final static int resourceLowerR5 = 2131756077;
	
	public final static int resourceLowerS0 = 2131755241;
	public final static int resourceLowerS1 = 2131755397;
	public final static int resourceLowerS2 = 2131755656;
	public final static int resourceLowerS3 = 2131755807;
	public final static int resourceLowerS4 = 2131755954;
	public final static int resourceLowerS5 = 2131756080;
	
	public final static int resourceLowerT0 = 2131755254;
	public final static int resourceLowerT1 = 2131755398;
	public final static int resourceLowerT2 = 2131755657;
	public final static int resourceLowerT3 = 2131755808;
	public final static int resourceLowerT4 = 2131755956;
	public final static int resourceLowerT5 = 2131756081;
	
	public final static int resourceLowerU0 = 2131755255;
	public final static int resourceLowerU1 = 2131755400;
	public final static int resourceLowerU2 = 2131755658;
	public final static int resourceLowerU3 = 2131755809;
	public final static int resourceLowerU4 = 2131755957;
	public final static int resourceLowerU5 = 2131756082;
	
	public final static int resourceLowerV0 = 2131755256;
	public final static int resourceLowerV1 = 2131755401;
	public final static int resourceLowerV2 = 2131755660;
	public final static int resourceLowerV3 = 2131755811;
	public final static int resourceLowerV4 = 2131755963;
	public final static int resourceLowerV5 = 2131756083;
	
	public final static int resourceLowerW0 = 2131755259;
	public final static int resourceLowerW1 = 2131755402;
	public final static int resourceLowerW2 = 2131755664;
	public final static int resourceLowerW3 = 2131755812;
	public final static int resourceLowerW4 = 2131755967;
	public final static int resourceLowerW5 = 2131756084;
	
	public final static int resourceLowerX0 = 2131755260;
	public final static int resourceLowerX1 = 2131755403;
	public final static int resourceLowerX2 = 2131755666;
	public final static int resourceLowerX3 = 2131755813;
	public final static int resourceLowerX4 = 2131755968;
	/**
	 * This value is 18 above resourceLowerW5 (2131756084), a wider step than its neighbours in the
	 * digit-5 column.
	 */
	public final static int resourceLowerX5 = 2131756102;
	
	public final static int resourceLowerY0 = 2131755261;
	public final static int resourceLowerY1 = 2131755409;
	public final static int resourceLowerY2 = 2131755667;
	public final static int resourceLowerY3 = 2131755823;
	public final static int resourceLowerY4 = 2131755969;
	public final static int resourceLowerY5 = 2131756107;
	
	public final static int resourceLowerZ0 = 2131755262;
	public final static int resourceLowerZ1 = 2131755410;
	public final static int resourceLowerZ2 = 2131755668;
	public final static int resourceLowerZ3 = 2131755824;
	public final static int resourceLowerZ4 = 2131755971;
	public final static int resourceLowerZ5 = 2131756109;

	public final static int segmentProdKey = R.string.segment_prod_key;
	public final static int segmentDevKey = R.string.segment_dev_key;
	public final static int newSearchTitle = R.string.new_search_title;
	public final static int errorTitle = R.string.error_title;
	public final static int okLabel = R.string.ok;
	public final static int ok = R.string.ok;
	public final static int cancel = R.string.cancel;
	public final static int negative_label = R.string.cancel;
	public final static int positive_label = R.string.ok;
	public final static int propertyListTab = R.string.property_list_tab;
	public final static int status_dialog_title = R.string.status_dialog_title;
	public final static int status_format = R.string.status_format;
	public final static int status_count_format = R.string.status_count_format;
	public final static int home_spotter_tab = R.string.home_spotter_tab;
	public final static int search_error_title = R.string.search_error_title;
	public final static int camera_permission_rationale = R.string.camera_permission_rationale;
	public final static int homeSpotterName = R.string.homeSpotterName;
	public final static int vowAccountErrorTitle = R.string.vowAccountErrorTitle;
	public final static int vowAccountErrorMessage = R.string.vowAccountErrorMessage;
	public final static int confirmPinTitle = R.string.confirm_pin_title;
	public final static int enterPinTitle = R.string.enter_pin_title;
	public final static int setPinTitle = R.string.set_pin_title;
	public final static int forgotPinConfirm = R.string.forgot_pin_confirm;
	public final static int forgotPinMessage = R.string.forgot_pin_message;
	public final static int forgotPinTitle = R.string.forgot_pin_title;
	public final static int loginTitle = R.string.login_title;
	public final static int loginInProgress = R.string.login_in_progress;
	public final static int termsOfUseFormat = R.string.terms_of_use_format;
	public final static int termsOfUseText = R.string.TERMS_OF_USE_TEXT;
	public final static int webTabTitle = R.string.web_tab_title;
	public final static int noInternetConnection = R.string.no_internet_connection;
	public final static int webSiteLoadError = R.string.web_site_load_error;
	public static final int agentRosterTab = R.string.agent_roster_tab;
	public static final int agentProfileTab = R.string.agent_profile_tab;
	public static final int brandedAgentTab = R.string.branded_agent_tab;
	public static final int profilePhotoTitle = R.string.profile_photo_title;
	public final static int defaultWebTitle = R.string.default_web_title;
	public final static int mortgageRequestTitle = R.string.mortgage_request_title;
	public final static int mortgageRequestSending = R.string.mortgage_request_sending;
	public final static int mortgageRequestError = R.string.mortgage_request_error;
	public final static int mortgageRequestSuccessTitle = R.string.mortgage_request_success_title;
	public final static int mortgageRequestSuccessMessage = R.string.mortgage_request_success_message;
	public final static int mortgageRequestErrorTitle = R.string.mortgage_request_error_title;
	public final static int dialogOkButton = R.string.ok;
    public static final int locationPermissionMessage = R.string.location_permission_message;
    public static final int vowTermsTitle = R.string.vow_terms_title;
    public static final int supportPhoneFormat = R.string.support_phone_format;

	public final static int mlsContactsTitle = R.string.mlsContactsTitle;
	public final static int mlsCartsTitle = R.string.mlsCartsTitle;
	public final static int contactDetailTitle = R.string.contactDetailTitle;
	public final static int addContact = R.string.addContact;
	public final static int editContact = R.string.editContact;
	public final static int savingContact = R.string.savingContact;
	public final static int deletingContact = R.string.deletingContact;
	public final static int noCartPropertiesMessage = R.string.noCartPropertiesMessage;
	public final static int noPropertiesFound = R.string.noPropertiesFound;
	public final static int noEmailApp = R.string.noEmailApp;
    public static final int save_search_failed = R.string.save_search_failed;
    public static final int dismiss_label = R.string.dismiss_label;
    public static final int saving_progress = R.string.saving_progress;
    public static final int save_search_tab = R.string.save_search_tab;
    public static final int vowAccountTitle = R.string.vow_account_title;
    public static final int vowRegistrationMessage = R.string.vow_registration_message;
    public static final int vowRegistrationComplete = R.string.vow_registration_complete;
    public static final int vowRegistrationFailed = R.string.vow_registration_failed;
    public static final int registeringVowAccount = R.string.registering_vow_account;
    public static final int loggingIn = R.string.logging_in;
    public static final int loginFailed = R.string.login_failed;
    public static final int accountAlreadyExists = R.string.account_already_exists;
    public static final int loginError = R.string.login_error;
    public static final int viewPhotoTitle = R.string.view_photo_title;
    public static final int addPhotoTitle = R.string.add_photo_title;
    public static final int editPhotoTitle = R.string.edit_photo_title;
    public static final int photoLoadError = R.string.photo_load_error;
    public static final int errorDialogButton = R.string.error_dialog_button;
    public static final int passwordMismatch = R.string.password_mismatch;
    public static final int passwordTooShort = R.string.password_too_short;
}
