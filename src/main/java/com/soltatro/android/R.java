package com.soltatro.android;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 0x7f060041;
    public static int kaa_accent = 0x7f060042;
    public static int kaa_bg = 0x7f060043;
    public static int kaa_border = 0x7f060044;
    public static int kaa_card = 0x7f060045;
    public static int kaa_glow = 0x7f060046;
    public static int kaa_muted = 0x7f060047;
    public static int kaa_surface = 0x7f060048;
    public static int kaa_text = 0x7f060049;

    private color() {}
  }

  public static final class drawable {
    public static int kaa_earth_texture = 0x7f08007e;

    public static int kaa_hologram = 0x7f08007f;

    public static int kaa_mark = 0x7f080080;

    public static int launcher_foreground = 0x7f080081;

    public static int tv_banner = 0x7f080091;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int kaa_about_credits = 0x7f0e0043;

    public static int kaa_about_dependencies = 0x7f0e0044;

    public static int kaa_about_hint = 0x7f0e0045;

    public static int kaa_about_licenses = 0x7f0e0046;

    public static int kaa_about_source = 0x7f0e0047;

    public static int kaa_about_source_hint = 0x7f0e0048;

    public static int kaa_about_title = 0x7f0e0049;

    public static int kaa_about_version = 0x7f0e004a;

    public static int kaa_access_active = 0x7f0e004b;

    public static int kaa_access_trial = 0x7f0e004c;

    public static int kaa_action_back = 0x7f0e004d;

    public static int kaa_action_cancel = 0x7f0e004e;

    public static int kaa_action_cancel_connection = 0x7f0e004f;

    public static int kaa_action_connect = 0x7f0e0050;

    public static int kaa_action_disconnect = 0x7f0e0051;

    public static int kaa_action_ok = 0x7f0e0052;

    public static int kaa_count_used_of = 0x7f0e0053;

    public static int kaa_country_fr = 0x7f0e0054;

    public static int kaa_country_pl = 0x7f0e0055;

    public static int kaa_data_gb = 0x7f0e0056;

    public static int kaa_date_unknown = 0x7f0e0057;

    public static int kaa_device_time = 0x7f0e0058;

    public static int kaa_expires_at = 0x7f0e0059;

    public static int kaa_home_heading = 0x7f0e005a;

    public static int kaa_language_account = 0x7f0e005b;

    public static int kaa_language_action = 0x7f0e005c;

    public static int kaa_language_device = 0x7f0e005d;

    public static int kaa_language_failed = 0x7f0e005e;

    public static int kaa_language_saved = 0x7f0e005f;

    public static int kaa_language_saving = 0x7f0e0060;

    public static int kaa_language_title = 0x7f0e0061;

    public static int kaa_location_lte = 0x7f0e0062;

    public static int kaa_location_main = 0x7f0e0063;

    public static int kaa_location_number = 0x7f0e0064;

    public static int kaa_location_other = 0x7f0e0065;

    public static int kaa_location_reserve = 0x7f0e0066;

    public static int kaa_login_heading = 0x7f0e0067;

    public static int kaa_message_012061fac2 = 0x7f0e0068;

    public static int kaa_message_02df9b00cc = 0x7f0e0069;

    public static int kaa_message_041195c517 = 0x7f0e006a;

    public static int kaa_message_04483202f0 = 0x7f0e006b;

    public static int kaa_message_04ccb14448 = 0x7f0e006c;

    public static int kaa_message_04e2f3452c = 0x7f0e006d;

    public static int kaa_message_05332eb6e0 = 0x7f0e006e;

    public static int kaa_message_054aa14d1c = 0x7f0e006f;

    public static int kaa_message_057bcc28ee = 0x7f0e0070;

    public static int kaa_message_05d8da55de = 0x7f0e0071;

    public static int kaa_message_0639012f42 = 0x7f0e0072;

    public static int kaa_message_06991b71ca = 0x7f0e0073;

    public static int kaa_message_0776f73db5 = 0x7f0e0074;

    public static int kaa_message_08176f871d = 0x7f0e0075;

    public static int kaa_message_09c856218d = 0x7f0e0076;

    public static int kaa_message_0a6e0ea5b4 = 0x7f0e0077;

    public static int kaa_message_0b6997bdfb = 0x7f0e0078;

    public static int kaa_message_0d4abb9985 = 0x7f0e0079;

    public static int kaa_message_0d836c1579 = 0x7f0e007a;

    public static int kaa_message_0d8bf3d158 = 0x7f0e007b;

    public static int kaa_message_0da01cdbaf = 0x7f0e007c;

    public static int kaa_message_0e0264ac6c = 0x7f0e007d;

    public static int kaa_message_0eba8634b4 = 0x7f0e007e;

    public static int kaa_message_0ebfc4fd16 = 0x7f0e007f;

    public static int kaa_message_0f1e103ec0 = 0x7f0e0080;

    public static int kaa_message_0fc2a0713e = 0x7f0e0081;

    public static int kaa_message_0ff13535b1 = 0x7f0e0082;

    public static int kaa_message_10c4e4d845 = 0x7f0e0083;

    public static int kaa_message_1163d91e05 = 0x7f0e0084;

    public static int kaa_message_11f5489588 = 0x7f0e0085;

    public static int kaa_message_120d9d9dba = 0x7f0e0086;

    public static int kaa_message_123ab4ba2a = 0x7f0e0087;

    public static int kaa_message_12b22e564a = 0x7f0e0088;

    public static int kaa_message_145e4b59a4 = 0x7f0e0089;

    public static int kaa_message_14cae27043 = 0x7f0e008a;

    public static int kaa_message_1544086f06 = 0x7f0e008b;

    public static int kaa_message_176ee1dd5f = 0x7f0e008c;

    public static int kaa_message_1940b9663c = 0x7f0e008d;

    public static int kaa_message_19bb65cdf3 = 0x7f0e008e;

    public static int kaa_message_1a315824a1 = 0x7f0e008f;

    public static int kaa_message_1bad46ec38 = 0x7f0e0090;

    public static int kaa_message_1be23d5037 = 0x7f0e0091;

    public static int kaa_message_1c3918298f = 0x7f0e0092;

    public static int kaa_message_1d748c603b = 0x7f0e0093;

    public static int kaa_message_1d7ddfd830 = 0x7f0e0094;

    public static int kaa_message_1da7e9372e = 0x7f0e0095;

    public static int kaa_message_1e07705ee0 = 0x7f0e0096;

    public static int kaa_message_20e9b80541 = 0x7f0e0097;

    public static int kaa_message_215816bf42 = 0x7f0e0098;

    public static int kaa_message_2425994a30 = 0x7f0e0099;

    public static int kaa_message_259a537a5d = 0x7f0e009a;

    public static int kaa_message_25d7671517 = 0x7f0e009b;

    public static int kaa_message_26b855cc16 = 0x7f0e009c;

    public static int kaa_message_298e41327f = 0x7f0e009d;

    public static int kaa_message_299be436cd = 0x7f0e009e;

    public static int kaa_message_2ab73c77f8 = 0x7f0e009f;

    public static int kaa_message_2b8c9cef24 = 0x7f0e00a0;

    public static int kaa_message_2c8f8153aa = 0x7f0e00a1;

    public static int kaa_message_2e29ee032c = 0x7f0e00a2;

    public static int kaa_message_2f8d517e9b = 0x7f0e00a3;

    public static int kaa_message_2fe8f2fd72 = 0x7f0e00a4;

    public static int kaa_message_3069d23ec4 = 0x7f0e00a5;

    public static int kaa_message_3135c4f4e0 = 0x7f0e00a6;

    public static int kaa_message_3190b1a948 = 0x7f0e00a7;

    public static int kaa_message_31b581ee63 = 0x7f0e00a8;

    public static int kaa_message_327c71e1df = 0x7f0e00a9;

    public static int kaa_message_32a7ddcd46 = 0x7f0e00aa;

    public static int kaa_message_3364af49d2 = 0x7f0e00ab;

    public static int kaa_message_33d59927fb = 0x7f0e00ac;

    public static int kaa_message_344ad3c4e3 = 0x7f0e00ad;

    public static int kaa_message_3708cb3ce8 = 0x7f0e00ae;

    public static int kaa_message_37aaaaae23 = 0x7f0e00af;

    public static int kaa_message_37ac3b661d = 0x7f0e00b0;

    public static int kaa_message_3a107e2f90 = 0x7f0e00b1;

    public static int kaa_message_3ae423b7a1 = 0x7f0e00b2;

    public static int kaa_message_3ba8eaa5d6 = 0x7f0e00b3;

    public static int kaa_message_3c7e260dd2 = 0x7f0e00b4;

    public static int kaa_message_3e3946c5c6 = 0x7f0e00b5;

    public static int kaa_message_3f5fa01331 = 0x7f0e00b6;

    public static int kaa_message_3fadead314 = 0x7f0e00b7;

    public static int kaa_message_3fba0ce934 = 0x7f0e00b8;

    public static int kaa_message_40dbb1a2e5 = 0x7f0e00b9;

    public static int kaa_message_42228c06d1 = 0x7f0e00ba;

    public static int kaa_message_42c6778f94 = 0x7f0e00bb;

    public static int kaa_message_43f9e15382 = 0x7f0e00bc;

    public static int kaa_message_444f9dc1ac = 0x7f0e00bd;

    public static int kaa_message_44e2df8d3e = 0x7f0e00be;

    public static int kaa_message_45dbaf2c4f = 0x7f0e00bf;

    public static int kaa_message_460853fa52 = 0x7f0e00c0;

    public static int kaa_message_464e3cce4b = 0x7f0e00c1;

    public static int kaa_message_4774334eda = 0x7f0e00c2;

    public static int kaa_message_4794a14c45 = 0x7f0e00c3;

    public static int kaa_message_48989e029b = 0x7f0e00c4;

    public static int kaa_message_48a69f9641 = 0x7f0e00c5;

    public static int kaa_message_48db2fee44 = 0x7f0e00c6;

    public static int kaa_message_48fef8e447 = 0x7f0e00c7;

    public static int kaa_message_498ef5f916 = 0x7f0e00c8;

    public static int kaa_message_4a3b61fd81 = 0x7f0e00c9;

    public static int kaa_message_4b19298ea7 = 0x7f0e00ca;

    public static int kaa_message_4b2f0b6ebb = 0x7f0e00cb;

    public static int kaa_message_4bb4a45985 = 0x7f0e00cc;

    public static int kaa_message_4c9a488058 = 0x7f0e00cd;

    public static int kaa_message_4ce3d392bd = 0x7f0e00ce;

    public static int kaa_message_4d50f3729a = 0x7f0e00cf;

    public static int kaa_message_4eb01861a6 = 0x7f0e00d0;

    public static int kaa_message_4f293e3da5 = 0x7f0e00d1;

    public static int kaa_message_4f961894b3 = 0x7f0e00d2;

    public static int kaa_message_4fc329eead = 0x7f0e00d3;

    public static int kaa_message_512208dc39 = 0x7f0e00d4;

    public static int kaa_message_514ef7e4fa = 0x7f0e00d5;

    public static int kaa_message_5189135a61 = 0x7f0e00d6;

    public static int kaa_message_51dba22866 = 0x7f0e00d7;

    public static int kaa_message_51fe1de4fb = 0x7f0e00d8;

    public static int kaa_message_547e528041 = 0x7f0e00d9;

    public static int kaa_message_54b9436589 = 0x7f0e00da;

    public static int kaa_message_558a1b3d3a = 0x7f0e00db;

    public static int kaa_message_5690c2e63b = 0x7f0e00dc;

    public static int kaa_message_5714fbe831 = 0x7f0e00dd;

    public static int kaa_message_57c5dafe8e = 0x7f0e00de;

    public static int kaa_message_5923eefd86 = 0x7f0e00df;

    public static int kaa_message_5a347316dd = 0x7f0e00e0;

    public static int kaa_message_5a463b03ce = 0x7f0e00e1;

    public static int kaa_message_5c88b3995b = 0x7f0e00e2;

    public static int kaa_message_5d5364e17d = 0x7f0e00e3;

    public static int kaa_message_5e646490e4 = 0x7f0e00e4;

    public static int kaa_message_604cdb9ce9 = 0x7f0e00e5;

    public static int kaa_message_610011154b = 0x7f0e00e6;

    public static int kaa_message_61f876ccff = 0x7f0e00e7;

    public static int kaa_message_6238265570 = 0x7f0e00e8;

    public static int kaa_message_62acb91fb0 = 0x7f0e00e9;

    public static int kaa_message_64e7db591b = 0x7f0e00ea;

    public static int kaa_message_65530fd463 = 0x7f0e00eb;

    public static int kaa_message_664aeb6d6d = 0x7f0e00ec;

    public static int kaa_message_664ca1c1be = 0x7f0e00ed;

    public static int kaa_message_67140ec6cf = 0x7f0e00ee;

    public static int kaa_message_6754a4e374 = 0x7f0e00ef;

    public static int kaa_message_676fdbab2f = 0x7f0e00f0;

    public static int kaa_message_67a5d65e7b = 0x7f0e00f1;

    public static int kaa_message_67c6d85f58 = 0x7f0e00f2;

    public static int kaa_message_68d39bfd15 = 0x7f0e00f3;

    public static int kaa_message_6a55ff688d = 0x7f0e00f4;

    public static int kaa_message_6be97e4122 = 0x7f0e00f5;

    public static int kaa_message_6cfe1460c4 = 0x7f0e00f6;

    public static int kaa_message_6d0a87cad7 = 0x7f0e00f7;

    public static int kaa_message_6d0ae16ce9 = 0x7f0e00f8;

    public static int kaa_message_6d5c249677 = 0x7f0e00f9;

    public static int kaa_message_6e896d15d9 = 0x7f0e00fa;

    public static int kaa_message_70f81dc7f9 = 0x7f0e00fb;

    public static int kaa_message_71038c53bb = 0x7f0e00fc;

    public static int kaa_message_71798b47d8 = 0x7f0e00fd;

    public static int kaa_message_71e5e728a0 = 0x7f0e00fe;

    public static int kaa_message_71f54425cd = 0x7f0e00ff;

    public static int kaa_message_726d1b12e6 = 0x7f0e0100;

    public static int kaa_message_729a3542fb = 0x7f0e0101;

    public static int kaa_message_72c7d0a694 = 0x7f0e0102;

    public static int kaa_message_744e1acff3 = 0x7f0e0103;

    public static int kaa_message_7639f3fbbb = 0x7f0e0104;

    public static int kaa_message_77071033d2 = 0x7f0e0105;

    public static int kaa_message_787360776c = 0x7f0e0106;

    public static int kaa_message_7996f71149 = 0x7f0e0107;

    public static int kaa_message_799ec79665 = 0x7f0e0108;

    public static int kaa_message_7a0eecf658 = 0x7f0e0109;

    public static int kaa_message_7a39bf2576 = 0x7f0e010a;

    public static int kaa_message_7bfaaa087f = 0x7f0e010b;

    public static int kaa_message_7c67349854 = 0x7f0e010c;

    public static int kaa_message_7cce4cd682 = 0x7f0e010d;

    public static int kaa_message_7cf8b75cee = 0x7f0e010e;

    public static int kaa_message_7df1f57d50 = 0x7f0e010f;

    public static int kaa_message_7f31f1ad66 = 0x7f0e0110;

    public static int kaa_message_7f59b161b5 = 0x7f0e0111;

    public static int kaa_message_7f6912a09f = 0x7f0e0112;

    public static int kaa_message_8028e72622 = 0x7f0e0113;

    public static int kaa_message_80f48b7684 = 0x7f0e0114;

    public static int kaa_message_813678f58a = 0x7f0e0115;

    public static int kaa_message_822f9fd9ba = 0x7f0e0116;

    public static int kaa_message_831428e1f4 = 0x7f0e0117;

    public static int kaa_message_83553fb558 = 0x7f0e0118;

    public static int kaa_message_8371e71d37 = 0x7f0e0119;

    public static int kaa_message_8441c98aeb = 0x7f0e011a;

    public static int kaa_message_8486098fca = 0x7f0e011b;

    public static int kaa_message_8551e15d79 = 0x7f0e011c;

    public static int kaa_message_85d45e8e57 = 0x7f0e011d;

    public static int kaa_message_87178062f2 = 0x7f0e011e;

    public static int kaa_message_87c155b973 = 0x7f0e011f;

    public static int kaa_message_88e444ca6f = 0x7f0e0120;

    public static int kaa_message_890dafd350 = 0x7f0e0121;

    public static int kaa_message_899c5d6de8 = 0x7f0e0122;

    public static int kaa_message_89af3b684a = 0x7f0e0123;

    public static int kaa_message_8b335042f4 = 0x7f0e0124;

    public static int kaa_message_8b9b473a9d = 0x7f0e0125;

    public static int kaa_message_8be2bbf39a = 0x7f0e0126;

    public static int kaa_message_8ca17c9fd4 = 0x7f0e0127;

    public static int kaa_message_8cb970394a = 0x7f0e0128;

    public static int kaa_message_8d702dd7c2 = 0x7f0e0129;

    public static int kaa_message_8e0018f5d7 = 0x7f0e012a;

    public static int kaa_message_8eed8fa5f6 = 0x7f0e012b;

    public static int kaa_message_8f916f616d = 0x7f0e012c;

    public static int kaa_message_8f9dc3fb01 = 0x7f0e012d;

    public static int kaa_message_8fc00d537a = 0x7f0e012e;

    public static int kaa_message_8fc21208a3 = 0x7f0e012f;

    public static int kaa_message_8fc9ab2eeb = 0x7f0e0130;

    public static int kaa_message_90028924db = 0x7f0e0131;

    public static int kaa_message_905e729079 = 0x7f0e0132;

    public static int kaa_message_90de203719 = 0x7f0e0133;

    public static int kaa_message_92bccd446c = 0x7f0e0134;

    public static int kaa_message_92cc3bfd2a = 0x7f0e0135;

    public static int kaa_message_93a04c8d58 = 0x7f0e0136;

    public static int kaa_message_9425e5c1a2 = 0x7f0e0137;

    public static int kaa_message_94b683c81c = 0x7f0e0138;

    public static int kaa_message_9683f9fe78 = 0x7f0e0139;

    public static int kaa_message_97598681e8 = 0x7f0e013a;

    public static int kaa_message_97687f31ab = 0x7f0e013b;

    public static int kaa_message_97b8783453 = 0x7f0e013c;

    public static int kaa_message_99266faf49 = 0x7f0e013d;

    public static int kaa_message_9b8c35375f = 0x7f0e013e;

    public static int kaa_message_9bd7961bef = 0x7f0e013f;

    public static int kaa_message_9d07daad10 = 0x7f0e0140;

    public static int kaa_message_9fd219660f = 0x7f0e0141;

    public static int kaa_message_a2fbe93a00 = 0x7f0e0142;

    public static int kaa_message_a40513ede5 = 0x7f0e0143;

    public static int kaa_message_a42aee58d6 = 0x7f0e0144;

    public static int kaa_message_a5a72e4d2b = 0x7f0e0145;

    public static int kaa_message_a5c8f5f1b5 = 0x7f0e0146;

    public static int kaa_message_a5fab6a79d = 0x7f0e0147;

    public static int kaa_message_a6a60f97b0 = 0x7f0e0148;

    public static int kaa_message_a6ff3052a3 = 0x7f0e0149;

    public static int kaa_message_a867d09548 = 0x7f0e014a;

    public static int kaa_message_a87a4b39c3 = 0x7f0e014b;

    public static int kaa_message_a90df61219 = 0x7f0e014c;

    public static int kaa_message_ab71afb97f = 0x7f0e014d;

    public static int kaa_message_abd894bf06 = 0x7f0e014e;

    public static int kaa_message_acc6af2a89 = 0x7f0e014f;

    public static int kaa_message_acccd10d6d = 0x7f0e0150;

    public static int kaa_message_acdd7ffa33 = 0x7f0e0151;

    public static int kaa_message_ad3ceaff94 = 0x7f0e0152;

    public static int kaa_message_ad94907f64 = 0x7f0e0153;

    public static int kaa_message_ad9c7d7b0c = 0x7f0e0154;

    public static int kaa_message_adb046f715 = 0x7f0e0155;

    public static int kaa_message_b06653e82d = 0x7f0e0156;

    public static int kaa_message_b066fda438 = 0x7f0e0157;

    public static int kaa_message_b1b2c1e049 = 0x7f0e0158;

    public static int kaa_message_b248fecef9 = 0x7f0e0159;

    public static int kaa_message_b283ea8a94 = 0x7f0e015a;

    public static int kaa_message_b3440801a8 = 0x7f0e015b;

    public static int kaa_message_b375b61e46 = 0x7f0e015c;

    public static int kaa_message_b3c2f9ac9f = 0x7f0e015d;

    public static int kaa_message_b809520c5e = 0x7f0e015e;

    public static int kaa_message_ba4d4bf67a = 0x7f0e015f;

    public static int kaa_message_baa9e1e07a = 0x7f0e0160;

    public static int kaa_message_bb1455236f = 0x7f0e0161;

    public static int kaa_message_bc0716f69b = 0x7f0e0162;

    public static int kaa_message_bce2970c53 = 0x7f0e0163;

    public static int kaa_message_bd09b1df23 = 0x7f0e0164;

    public static int kaa_message_be039e11af = 0x7f0e0165;

    public static int kaa_message_be86c813e9 = 0x7f0e0166;

    public static int kaa_message_be99b13612 = 0x7f0e0167;

    public static int kaa_message_c04883e87c = 0x7f0e0168;

    public static int kaa_message_c0ad9eb3f4 = 0x7f0e0169;

    public static int kaa_message_c259efc74c = 0x7f0e016a;

    public static int kaa_message_c38c5b6d37 = 0x7f0e016b;

    public static int kaa_message_c469a13a3d = 0x7f0e016c;

    public static int kaa_message_c52bcd309d = 0x7f0e016d;

    public static int kaa_message_c5faa6d4fe = 0x7f0e016e;

    public static int kaa_message_c686c08e54 = 0x7f0e016f;

    public static int kaa_message_c745a3210e = 0x7f0e0170;

    public static int kaa_message_c89b1e9b78 = 0x7f0e0171;

    public static int kaa_message_ca285db3dd = 0x7f0e0172;

    public static int kaa_message_ca2a34fca9 = 0x7f0e0173;

    public static int kaa_message_ca314ff5bf = 0x7f0e0174;

    public static int kaa_message_ccd062f6ef = 0x7f0e0175;

    public static int kaa_message_cd503708e1 = 0x7f0e0176;

    public static int kaa_message_ce2e83b02c = 0x7f0e0177;

    public static int kaa_message_ce3e6aa2df = 0x7f0e0178;

    public static int kaa_message_cefb72957b = 0x7f0e0179;

    public static int kaa_message_cf2d48faf4 = 0x7f0e017a;

    public static int kaa_message_d05a7065d9 = 0x7f0e017b;

    public static int kaa_message_d137bee310 = 0x7f0e017c;

    public static int kaa_message_d28ae0616a = 0x7f0e017d;

    public static int kaa_message_d2c134f3fb = 0x7f0e017e;

    public static int kaa_message_d34355d9f2 = 0x7f0e017f;

    public static int kaa_message_d40de76d56 = 0x7f0e0180;

    public static int kaa_message_d4af0aaf32 = 0x7f0e0181;

    public static int kaa_message_d5000b0731 = 0x7f0e0182;

    public static int kaa_message_d53ed34281 = 0x7f0e0183;

    public static int kaa_message_d587afe8b7 = 0x7f0e0184;

    public static int kaa_message_d5a83211f4 = 0x7f0e0185;

    public static int kaa_message_d5d8357035 = 0x7f0e0186;

    public static int kaa_message_d626c3df66 = 0x7f0e0187;

    public static int kaa_message_d8384d96a7 = 0x7f0e0188;

    public static int kaa_message_d83b360a72 = 0x7f0e0189;

    public static int kaa_message_d8785f5909 = 0x7f0e018a;

    public static int kaa_message_d8a3b5b9db = 0x7f0e018b;

    public static int kaa_message_d8f004fa04 = 0x7f0e018c;

    public static int kaa_message_db60efd801 = 0x7f0e018d;

    public static int kaa_message_dba20ab538 = 0x7f0e018e;

    public static int kaa_message_dbf0d94d7a = 0x7f0e018f;

    public static int kaa_message_dc04ce24cd = 0x7f0e0190;

    public static int kaa_message_dcb6882b09 = 0x7f0e0191;

    public static int kaa_message_dcb78d2653 = 0x7f0e0192;

    public static int kaa_message_de7d179377 = 0x7f0e0193;

    public static int kaa_message_df18591285 = 0x7f0e0194;

    public static int kaa_message_e029cc4b39 = 0x7f0e0195;

    public static int kaa_message_e04cdcf523 = 0x7f0e0196;

    public static int kaa_message_e0ea55c699 = 0x7f0e0197;

    public static int kaa_message_e17b2fbeda = 0x7f0e0198;

    public static int kaa_message_e2100eb045 = 0x7f0e0199;

    public static int kaa_message_e3c0a8d43f = 0x7f0e019a;

    public static int kaa_message_e54f7727d5 = 0x7f0e019b;

    public static int kaa_message_e557ebbf30 = 0x7f0e019c;

    public static int kaa_message_e5efdab449 = 0x7f0e019d;

    public static int kaa_message_e645b8b3e0 = 0x7f0e019e;

    public static int kaa_message_e67ba0566b = 0x7f0e019f;

    public static int kaa_message_e91e319f6d = 0x7f0e01a0;

    public static int kaa_message_e949e6a63e = 0x7f0e01a1;

    public static int kaa_message_e998c83e7c = 0x7f0e01a2;

    public static int kaa_message_e9a8dee402 = 0x7f0e01a3;

    public static int kaa_message_e9eb92b50e = 0x7f0e01a4;

    public static int kaa_message_ea1ba1436b = 0x7f0e01a5;

    public static int kaa_message_ea32426b29 = 0x7f0e01a6;

    public static int kaa_message_eaa18cd1cc = 0x7f0e01a7;

    public static int kaa_message_eb5a7dae9d = 0x7f0e01a8;

    public static int kaa_message_ec01eab974 = 0x7f0e01a9;

    public static int kaa_message_ed0a4d853a = 0x7f0e01aa;

    public static int kaa_message_ed9e94e43e = 0x7f0e01ab;

    public static int kaa_message_ee8ae3d8bd = 0x7f0e01ac;

    public static int kaa_message_eefe75d2c4 = 0x7f0e01ad;

    public static int kaa_message_ef2a1fecb9 = 0x7f0e01ae;

    public static int kaa_message_efac837f0f = 0x7f0e01af;

    public static int kaa_message_f018f4925f = 0x7f0e01b0;

    public static int kaa_message_f143eeaaba = 0x7f0e01b1;

    public static int kaa_message_f15db33b3d = 0x7f0e01b2;

    public static int kaa_message_f172abbb24 = 0x7f0e01b3;

    public static int kaa_message_f211f2bf6f = 0x7f0e01b4;

    public static int kaa_message_f32bde33be = 0x7f0e01b5;

    public static int kaa_message_f3cd6da7b8 = 0x7f0e01b6;

    public static int kaa_message_f42f834967 = 0x7f0e01b7;

    public static int kaa_message_f45fe5e6d0 = 0x7f0e01b8;

    public static int kaa_message_f61b7fef96 = 0x7f0e01b9;

    public static int kaa_message_f6612bd9f1 = 0x7f0e01ba;

    public static int kaa_message_f66b7c67cb = 0x7f0e01bb;

    public static int kaa_message_f6cb26f921 = 0x7f0e01bc;

    public static int kaa_message_f79d3bf315 = 0x7f0e01bd;

    public static int kaa_message_f7d593e6c4 = 0x7f0e01be;

    public static int kaa_message_f8dddb538e = 0x7f0e01bf;

    public static int kaa_message_f94cb64a07 = 0x7f0e01c0;

    public static int kaa_message_fc0ea36228 = 0x7f0e01c1;

    public static int kaa_message_fce59fcd51 = 0x7f0e01c2;

    public static int kaa_message_fd48347912 = 0x7f0e01c3;

    public static int kaa_message_ff185c21de = 0x7f0e01c4;

    public static int kaa_message_ffd8381af0 = 0x7f0e01c5;

    public static int kaa_message_ffe41102c8 = 0x7f0e01c6;

    public static int kaa_nav_help = 0x7f0e01c7;

    public static int kaa_nav_home = 0x7f0e01c8;

    public static int kaa_nav_locations = 0x7f0e01c9;

    public static int kaa_nav_subscription = 0x7f0e01ca;

    public static int kaa_notification_settings = 0x7f0e01cb;

    public static int kaa_notification_settings_hint = 0x7f0e01cc;

    public static int kaa_ping_hint = 0x7f0e01cd;

    public static int kaa_ping_no_response = 0x7f0e01ce;

    public static int kaa_ping_refresh = 0x7f0e01cf;

    public static int kaa_ping_refreshing = 0x7f0e01d0;

    public static int kaa_ping_title = 0x7f0e01d1;

    public static int kaa_ping_unavailable = 0x7f0e01d2;

    public static int kaa_ping_value = 0x7f0e01d3;

    public static int kaa_progress_connect = 0x7f0e01d4;

    public static int kaa_progress_wait = 0x7f0e01d5;

    public static int kaa_quota_resets_at = 0x7f0e01d6;

    public static int kaa_quota_used_of = 0x7f0e01d7;

    public static int kaa_quota_used_total = 0x7f0e01d8;

    public static int kaa_remaining_amount = 0x7f0e01d9;

    public static int kaa_remaining_days = 0x7f0e01da;

    public static int kaa_remaining_hours = 0x7f0e01db;

    public static int kaa_remaining_less_hour = 0x7f0e01dc;

    public static int kaa_trial_activate = 0x7f0e01dd;

    public static int kaa_trial_activated = 0x7f0e01de;

    public static int kaa_tv_home_heading = 0x7f0e01df;

    public static int kaa_tv_this_device = 0x7f0e01e0;

    public static int kaa_vpn_channel = 0x7f0e01e1;

    public static int kaa_vpn_connected = 0x7f0e01e2;

    public static int kaa_vpn_connecting = 0x7f0e01e3;

    public static int kaa_vpn_disconnected = 0x7f0e01e4;

    public static int kaa_vpn_disconnecting = 0x7f0e01e5;

    public static int kaa_vpn_revoked = 0x7f0e01e6;

    public static int kaa_vpn_start_denied = 0x7f0e01e7;

    public static int kaa_vpn_start_failed = 0x7f0e01e8;

    public static int kaa_vpn_system_stopped = 0x7f0e01e9;

    public static int kaa_catalog_imported = 0x7f0e01ea;

    public static int kaa_catalog_loading = 0x7f0e01eb;

    public static int kaa_catalog_signed_out = 0x7f0e01ec;

    public static int kaa_catalog_updated = 0x7f0e01ed;

    public static int kaa_code_field = 0x7f0e01ee;

    public static int kaa_code_heading = 0x7f0e01ef;

    public static int kaa_code_prompt = 0x7f0e01f0;

    public static int kaa_egress_result = 0x7f0e01f1;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;

    public static int TvTheme = 0x7f0f0115;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction = 0x7f110000;

    public static int locales_config = 0x7f110001;

    private xml() {}
  }
}
