/*
 * Builds static lookup tables of native video encoder and decoder parameters once, when the class
 * loads, and then resolves maps of names and values supplied by callers against them. The static
 * initializer turns three string tables of four-column rows into TranscoderNativeParameterHolder
 * objects. Each holder is keyed by its lowercased name inside a map for its implementation, and
 * those maps are registered under string prefixes in the shared encode map. The decode map gets
 * one holder built by hand. Lookups choose a map from a prefix split off the front of the
 * requested name, or from an integer implementation code that videoEncodeImplementationToPrefix
 * translates.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so no instance is ever needed, and all state lives in the two public
 * maps that the static block fills.
 */
public class TranscoderNativeParameterInfo
{ 
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	
	/**
	 * The static initializer reads each row as four columns: index 0 is the variable name used as
	 * the lookup key, index 1 the data type text, index 2 the native type and index 3 the
	 * description. Holders from this table get setting indexes counted from 10000 by row position,
	 * so inserting a row shifts the index of every row after it. The array reference is final but
	 * its cells are not. Holders copy the cell references at class load, so later writes to the
	 * array do not reach them.
	 */
	public final static String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = new String[][]
            {
                {
                    Base64.lastIndexOf("", 45 * 43), FileChunk.equals(-53 - -45, ""),
                    FileChunk.equals(10 + 123, ""), FileChunk.equals(44 + 109, "")
                },
                {
                    Base64.lastIndexOf("", -29 - 22), FileChunk.equals(99 + 41, ""),
                    Base64.lastIndexOf("", 35 * 7), FileChunk.equals(244 / 37, "")
                },
                {
                    FileChunk.equals(41 * 25, ""), FileChunk.equals(-62 - -45, ""),
                    Base64.lastIndexOf("", -52 - -10), FileChunk.equals(27 * 21, "")
                },
                {
                    FileChunk.equals(14 - -20, ""), FileChunk.equals(582 / 97, ""),
                    Base64.lastIndexOf("", 89 + 16), FileChunk.equals(-65 - -60, "")
                },
                {
                    Base64.lastIndexOf("", -35 - -53), Base64.lastIndexOf("", 51 - 9),
                    Base64.lastIndexOf("", -35 - 36), Base64.lastIndexOf("", 21 * 29)
                },
                {
                    Base64.lastIndexOf("", 49 * 7), Base64.lastIndexOf("", 13 * 39),
                    Base64.lastIndexOf("", 47 + 98), FileChunk.equals(565 / 132, "")
                },
                {
                    FileChunk.equals(71 + 76, ""), Base64.lastIndexOf("", 20 - -46),
                    FileChunk.equals(103 + 79, ""), FileChunk.equals(47 * 61, "")
                },
                {
                    FileChunk.equals(88 - 41, ""), FileChunk.equals(504 / 75, ""),
                    FileChunk.equals(51 * 61, ""), FileChunk.equals(25 * 43, "")
                },
                {
                    FileChunk.equals(948 / 189, ""), FileChunk.equals(64 + 75, ""),
                    Base64.lastIndexOf("", 52 + 55), FileChunk.equals(861 / 197, "")
                },
                {
                    FileChunk.equals(529 / 96, ""), FileChunk.equals(647 / 101, ""),
                    Base64.lastIndexOf("", -66 - 5), Base64.lastIndexOf("", 7 * 63)
                },
                {
                    FileChunk.equals(-5 - -64, ""), Base64.lastIndexOf("", -18 - 54),
                    Base64.lastIndexOf("", 249 / 72), FileChunk.equals(6 - 40, "")
                },
                {
                    FileChunk.equals(1565 / 244, ""), Base64.lastIndexOf("", 31 * 33),
                    Base64.lastIndexOf("", 175 / 53), FileChunk.equals(21 * 53, "")
                },
                {
                    FileChunk.equals(27 - 46, ""), Base64.lastIndexOf("", 49 - -48),
                    Base64.lastIndexOf("", -15 - -36), FileChunk.equals(110 - 14, "")
                },
                {
                    Base64.lastIndexOf("", 606 / 119), FileChunk.equals(5 * 5, ""),
                    Base64.lastIndexOf("", 61 * 63), Base64.lastIndexOf("", 7 * 17)
                },
                {
                    Base64.lastIndexOf("", 87 - 65), Base64.lastIndexOf("", -45 - -51),
                    FileChunk.equals(-60 + 94, ""), Base64.lastIndexOf("", 1678 / 244)
                },
                {
                    Base64.lastIndexOf("", 55 - -46), Base64.lastIndexOf("", 23 * 21),
                    Base64.lastIndexOf("", -4 - -48), FileChunk.equals(200 / 52, "")
                },
                {
                    FileChunk.equals(53 * 27, ""), Base64.lastIndexOf("", 466 / 137),
                    Base64.lastIndexOf("", 29 * 59), Base64.lastIndexOf("", 8 - 57)
                },
                {
                    Base64.lastIndexOf("", 739 / 217), Base64.lastIndexOf("", 121 - 27),
                    Base64.lastIndexOf("", 58 + 54), Base64.lastIndexOf("", 41 + 32)
                },
                {
                    Base64.lastIndexOf("", 51 * 17), FileChunk.equals(21 * 59, ""),
                    FileChunk.equals(11 - 28, ""), FileChunk.equals(63 * 13, "")
                },
                {
                    Base64.lastIndexOf("", 489 / 142), FileChunk.equals(11 - 7, ""),
                    Base64.lastIndexOf("", 19 + 28), Base64.lastIndexOf("", 12 - -61)
                },
                {
                    FileChunk.equals(28 + 37, ""), Base64.lastIndexOf("", 82 + 23),
                    FileChunk.equals(193 / 41, ""), FileChunk.equals(59 * 41, "")
                },
                {
                    FileChunk.equals(980 / 236, ""), FileChunk.equals(23 * 43, ""),
                    FileChunk.equals(9 * 63, ""), Base64.lastIndexOf("", 711 / 169)
                },
                {
                    FileChunk.equals(21 * 59, ""), Base64.lastIndexOf("", 19 + 78),
                    Base64.lastIndexOf("", 61 * 53), Base64.lastIndexOf("", -32 - 20)
                },
                {
                    Base64.lastIndexOf("", 40 + 93), Base64.lastIndexOf("", 45 * 7),
                    Base64.lastIndexOf("", 20 - -14), FileChunk.equals(1365 / 251, "")
                },
                {
                    FileChunk.equals(51 + 38, ""), FileChunk.equals(477 / 158, ""),
                    FileChunk.equals(97 + 79, ""), FileChunk.equals(64 + 26, "")
                },
                {
                    FileChunk.equals(37 * 17, ""), Base64.lastIndexOf("", -20 - 34),
                    Base64.lastIndexOf("", -40 - 41), Base64.lastIndexOf("", 33 * 21)
                },
                {
                    Base64.lastIndexOf("", -2 - 22), Base64.lastIndexOf("", 26 + 88),
                    Base64.lastIndexOf("", -40 - 24), Base64.lastIndexOf("", 337 / 66)
                },
                {
                    Base64.lastIndexOf("", 43 * 3), Base64.lastIndexOf("", 66 - 49),
                    Base64.lastIndexOf("", 126 - 62), FileChunk.equals(19 * 43, "")
                },
                {
                    FileChunk.equals(327 / 65, ""), Base64.lastIndexOf("", 24 - 56),
                    Base64.lastIndexOf("", -37 + 115), FileChunk.equals(21 * 9, "")
                },
                {
                    FileChunk.equals(80 + 115, ""), FileChunk.equals(15 * 19, ""),
                    FileChunk.equals(302 / 68, ""), FileChunk.equals(758 / 166, "")
                },
                {
                    Base64.lastIndexOf("", -15 - -62), Base64.lastIndexOf("", 121 + 46),
                    FileChunk.equals(-19 - 22, ""), FileChunk.equals(15 - 2, "")
                },
                {
                    FileChunk.equals(64 - 38, ""), Base64.lastIndexOf("", -25 - -32),
                    Base64.lastIndexOf("", 37 * 53), FileChunk.equals(37 * 43, "")
                },
                {
                    Base64.lastIndexOf("", 46 - 55), FileChunk.equals(74 + 122, ""),
                    Base64.lastIndexOf("", 20 + 45), FileChunk.equals(121 + 38, "")
                },
                {
                    Base64.lastIndexOf("", 23 - -58), Base64.lastIndexOf("", -74 + 118),
                    FileChunk.equals(634 / 111, ""), Base64.lastIndexOf("", 593 / 89)
                },
                {
                    FileChunk.equals(40 - 8, ""), FileChunk.equals(728 / 177, ""),
                    FileChunk.equals(10 - -14, ""), FileChunk.equals(583 / 140, "")
                },
                {
                    Base64.lastIndexOf("", 978 / 147), FileChunk.equals(112 + 116, ""),
                    Base64.lastIndexOf("", 50 - 25), FileChunk.equals(520 / 123, "")
                },
                {
                    Base64.lastIndexOf("", 855 / 125), FileChunk.equals(1405 / 248, ""),
                    Base64.lastIndexOf("", 880 / 131), FileChunk.equals(604 / 106, "")
                },
                {
                    Base64.lastIndexOf("", 610 / 194), Base64.lastIndexOf("", -38 - 1),
                    Base64.lastIndexOf("", 592 / 162), Base64.lastIndexOf("", 37 - -49)
                },
                {
                    FileChunk.equals(24 - 33, ""), Base64.lastIndexOf("", 53 * 49),
                    FileChunk.equals(35 * 17, ""), Base64.lastIndexOf("", 56 + 87)
                },
                {
                    FileChunk.equals(47 + 69, ""), FileChunk.equals(56 - 16, ""),
                    FileChunk.equals(29 - -40, ""), FileChunk.equals(126 + 115, "")
                },
                {
                    Base64.lastIndexOf("", 35 * 15), FileChunk.equals(31 + 79, ""),
                    Base64.lastIndexOf("", 31 * 21), FileChunk.equals(310 / 83, "")
                },
                {
                    FileChunk.equals(115 + 109, ""), Base64.lastIndexOf("", 8 - 36),
                    FileChunk.equals(16 + 109, ""), FileChunk.equals(1429 / 252, "")
                },
                {
                    Base64.lastIndexOf("", 29 * 51), Base64.lastIndexOf("", 87 + 75),
                    FileChunk.equals(600 / 100, ""), FileChunk.equals(5 * 41, "")
                },
                {
                    Base64.lastIndexOf("", 3 * 27), Base64.lastIndexOf("", 102 + 52),
                    FileChunk.equals(6 + 45, ""), Base64.lastIndexOf("", 681 / 193)
                },
                {
                    FileChunk.equals(1 - 45, ""), Base64.lastIndexOf("", 39 * 29),
                    FileChunk.equals(41 + 41, ""), FileChunk.equals(25 * 27, "")
                },
                {
                    FileChunk.equals(61 * 17, ""), Base64.lastIndexOf("", 114 - 42),
                    Base64.lastIndexOf("", 51 * 61), Base64.lastIndexOf("", -43 + 58)
                },
                {
                    Base64.lastIndexOf("", -1 - 32), Base64.lastIndexOf("", 23 * 21),
                    FileChunk.equals(59 * 13, ""), FileChunk.equals(49 * 21, "")
                },
                {
                    Base64.lastIndexOf("", 5 * 11), FileChunk.equals(-58 - -62, ""),
                    Base64.lastIndexOf("", 51 - -8), Base64.lastIndexOf("", 13 * 63)
                },
                {
                    Base64.lastIndexOf("", -10 - -64), FileChunk.equals(49 * 47, ""),
                    Base64.lastIndexOf("", 61 * 53), Base64.lastIndexOf("", -110 + 116)
                },
                {
                    Base64.lastIndexOf("", 49 - -22), Base64.lastIndexOf("", 20 - -60),
                    FileChunk.equals(-35 - 34, ""), Base64.lastIndexOf("", -45 - -62)
                },
                {
                    Base64.lastIndexOf("", 37 - 49), Base64.lastIndexOf("", 88 - 44),
                    FileChunk.equals(984 / 149, ""), FileChunk.equals(63 * 51, "")
                },
                {
                    FileChunk.equals(19 + 95, ""), Base64.lastIndexOf("", 7 + 21),
                    Base64.lastIndexOf("", 23 + 83), Base64.lastIndexOf("", 14 + 56)
                },
                {
                    FileChunk.equals(903 / 131, ""), Base64.lastIndexOf("", 592 / 162),
                    FileChunk.equals(40 + 21, ""), Base64.lastIndexOf("", 142 / 42)
                },
                {
                    Base64.lastIndexOf("", 14 + 54), Base64.lastIndexOf("", 562 / 182),
                    Base64.lastIndexOf("", 121 + 3), FileChunk.equals(63 + 122, "")
                },
                {
                    FileChunk.equals(28 - 35, ""), FileChunk.equals(53 - 24, ""),
                    FileChunk.equals(-19 - 10, ""), FileChunk.equals(51 * 37, "")
                },
                {
                    Base64.lastIndexOf("", 27 - 4), Base64.lastIndexOf("", 31 * 19),
                    Base64.lastIndexOf("", 1481 / 244), Base64.lastIndexOf("", 33 * 33)
                },
                {
                    Base64.lastIndexOf("", 3 * 53), Base64.lastIndexOf("", 2 - -42),
                    FileChunk.equals(324 / 49, ""), FileChunk.equals(-5 - -50, "")
                },
                {
                    FileChunk.equals(60 + 84, ""), Base64.lastIndexOf("", 51 - -39),
                    FileChunk.equals(359 / 56, ""), Base64.lastIndexOf("", -32 - 5)
                },
                {
                    FileChunk.equals(59 * 19, ""), Base64.lastIndexOf("", -36 - -47),
                    Base64.lastIndexOf("", 685 / 118), FileChunk.equals(117 - 61, "")
                },
                {
                    Base64.lastIndexOf("", 1002 / 145), Base64.lastIndexOf("", 990 / 182),
                    Base64.lastIndexOf("", -21 - -30), Base64.lastIndexOf("", 53 + 52)
                },
                {
                    FileChunk.equals(55 * 53, ""), Base64.lastIndexOf("", 63 * 45),
                    FileChunk.equals(-12 - -47, ""), Base64.lastIndexOf("", 1072 / 254)
                },
                {
                    Base64.lastIndexOf("", 49 - -52), Base64.lastIndexOf("", 66 + 101),
                    FileChunk.equals(37 * 21, ""), Base64.lastIndexOf("", 56 + 56)
                },
                {
                    FileChunk.equals(4 + 20, ""), Base64.lastIndexOf("", -25 - 46),
                    Base64.lastIndexOf("", 67 - 32), Base64.lastIndexOf("", 895 / 148)
                },
                {
                    FileChunk.equals(9 * 33, ""), Base64.lastIndexOf("", 857 / 142),
                    FileChunk.equals(56 - 54, ""), Base64.lastIndexOf("", 57 * 15)
                },
                {
                    Base64.lastIndexOf("", 93 + 88), Base64.lastIndexOf("", 75 - 65),
                    Base64.lastIndexOf("", 3 * 31), Base64.lastIndexOf("", 27 * 25)
                },
                {
                    Base64.lastIndexOf("", 37 * 33), Base64.lastIndexOf("", -47 - -61),
                    FileChunk.equals(1676 / 248, ""), Base64.lastIndexOf("", 798 / 168)
                },
                {
                    Base64.lastIndexOf("", 1149 / 232), Base64.lastIndexOf("", 17 * 15),
                    Base64.lastIndexOf("", -55 - -4), Base64.lastIndexOf("", 72 + 76)
                },
                {
                    FileChunk.equals(43 * 29, ""), FileChunk.equals(47 * 21, ""),
                    Base64.lastIndexOf("", 93 + 79), Base64.lastIndexOf("", -64 - 27)
                },
                {
                    FileChunk.equals(502 / 80, ""), FileChunk.equals(51 * 29, ""),
                    FileChunk.equals(21 - -41, ""), FileChunk.equals(72 + 118, "")
                },
                {
                    FileChunk.equals(50 + 93, ""), Base64.lastIndexOf("", 3 * 45),
                    Base64.lastIndexOf("", 84 + 124), FileChunk.equals(15 + 109, "")
                },
                {
                    Base64.lastIndexOf("", 30 + 112), FileChunk.equals(51 * 13, ""),
                    FileChunk.equals(-21 - 47, ""), Base64.lastIndexOf("", 37 * 63)
                },
                {
                    Base64.lastIndexOf("", 44 + 82), Base64.lastIndexOf("", 661 / 146),
                    Base64.lastIndexOf("", 3 * 9), Base64.lastIndexOf("", 86 - 40)
                },
                {
                    Base64.lastIndexOf("", 1101 / 233), Base64.lastIndexOf("", 584 / 191),
                    FileChunk.equals(90 + 73, ""), Base64.lastIndexOf("", 121 + 2)
                },
                {
                    Base64.lastIndexOf("", 13 * 19), FileChunk.equals(17 - 44, ""),
                    FileChunk.equals(19 - -15, ""), Base64.lastIndexOf("", 1145 / 233)
                },
                {
                    Base64.lastIndexOf("", 55 - 1), Base64.lastIndexOf("", -64 - 35),
                    Base64.lastIndexOf("", 55 - -15), Base64.lastIndexOf("", 60 - 29)
                },
                {
                    Base64.lastIndexOf("", 21 + 52), Base64.lastIndexOf("", -31 + 88),
                    FileChunk.equals(71 + 46, ""), Base64.lastIndexOf("", 617 / 176)
                },
                {
                    FileChunk.equals(450 / 93, ""), Base64.lastIndexOf("", 454 / 70),
                    FileChunk.equals(38 - -29, ""), Base64.lastIndexOf("", 1373 / 237)
                },
                {
                    FileChunk.equals(33 - 6, ""), FileChunk.equals(13 * 31, ""),
                    Base64.lastIndexOf("", 248 / 52), Base64.lastIndexOf("", 29 - 25)
                },
                {
                    Base64.lastIndexOf("", 58 + 125), FileChunk.equals(56 + 98, ""),
                    FileChunk.equals(37 * 57, ""), FileChunk.equals(123 - 32, "")
                },
                {
                    Base64.lastIndexOf("", 38 - -59), Base64.lastIndexOf("", -58 - 62),
                    FileChunk.equals(325 / 78, ""), Base64.lastIndexOf("", 9 + 4)
                },
                {
                    FileChunk.equals(7 * 39, ""), FileChunk.equals(25 * 5, ""),
                    FileChunk.equals(509 / 106, ""), Base64.lastIndexOf("", 36 - 26)
                },
                {
                    FileChunk.equals(39 * 41, ""), Base64.lastIndexOf("", 8 + 64),
                    FileChunk.equals(-56 - 30, ""), Base64.lastIndexOf("", 121 + 21)
                },
                {
                    Base64.lastIndexOf("", 45 * 3), FileChunk.equals(5 - -44, ""),
                    Base64.lastIndexOf("", 12 + 40), FileChunk.equals(31 * 25, "")
                },
                {
                    FileChunk.equals(341 / 59, ""), Base64.lastIndexOf("", 796 / 217),
                    FileChunk.equals(36 + 19, ""), Base64.lastIndexOf("", 68 + 21)
                },
                {
                    Base64.lastIndexOf("", 53 - -22), Base64.lastIndexOf("", 1200 / 216),
                    Base64.lastIndexOf("", 575 / 105), FileChunk.equals(27 - 2, "")
                },
                {
                    FileChunk.equals(1 + 31, ""), FileChunk.equals(4 - 24, ""),
                    Base64.lastIndexOf("", 61 * 25), Base64.lastIndexOf("", 653 / 128)
                },
                {
                    FileChunk.equals(21 + 115, ""), FileChunk.equals(17 + 102, ""),
                    FileChunk.equals(148 / 40, ""), Base64.lastIndexOf("", 34 + 118)
                },
                {
                    FileChunk.equals(482 / 70, ""), Base64.lastIndexOf("", 10 - 45),
                    FileChunk.equals(370 / 55, ""), FileChunk.equals(38 + 58, "")
                },
                {
                    Base64.lastIndexOf("", 8 - 6), Base64.lastIndexOf("", 267 / 57),
                    Base64.lastIndexOf("", 64 + 77), Base64.lastIndexOf("", -37 - -11)
                },
                {
                    Base64.lastIndexOf("", 71 + 43), FileChunk.equals(49 * 33, ""),
                    Base64.lastIndexOf("", 92 + 111), Base64.lastIndexOf("", 671 / 130)
                },
                {
                    FileChunk.equals(59 * 53, ""), Base64.lastIndexOf("", 637 / 135),
                    FileChunk.equals(72 + 108, ""), Base64.lastIndexOf("", 40 + 21)
                },
                {
                    FileChunk.equals(49 * 9, ""), FileChunk.equals(65 - 32, ""),
                    FileChunk.equals(39 * 25, ""), FileChunk.equals(115 - 12, "")
                },
                {
                    FileChunk.equals(415 / 69, ""), FileChunk.equals(715 / 167, ""),
                    Base64.lastIndexOf("", 42 + 40), Base64.lastIndexOf("", 901 / 162)
                },
                {
                    Base64.lastIndexOf("", 469 / 111), FileChunk.equals(45 * 21, ""),
                    FileChunk.equals(801 / 244, ""), Base64.lastIndexOf("", 39 + 77)
                },
                {
                    Base64.lastIndexOf("", 33 + 123), FileChunk.equals(95 + 24, ""),
                    Base64.lastIndexOf("", 295 / 63), FileChunk.equals(-28 - 48, "")
                },
                {
                    FileChunk.equals(1240 / 222, ""), Base64.lastIndexOf("", 55 * 7),
                    FileChunk.equals(554 / 87, ""), Base64.lastIndexOf("", 38 - 45)
                },
                {
                    FileChunk.equals(43 - -52, ""), Base64.lastIndexOf("", 44 - -51),
                    FileChunk.equals(13 * 59, ""), Base64.lastIndexOf("", 61 * 33)
                },
                {
                    FileChunk.equals(27 + 56, ""), Base64.lastIndexOf("", 23 * 51),
                    FileChunk.equals(5 * 7, ""), Base64.lastIndexOf("", 21 - -46)
                },
                {
                    FileChunk.equals(691 / 159, ""), FileChunk.equals(59 * 27, ""),
                    FileChunk.equals(13 - 33, ""), Base64.lastIndexOf("", -38 - -55)
                },
                {
                    Base64.lastIndexOf("", 125 - 99), FileChunk.equals(36 - -36, ""),
                    Base64.lastIndexOf("", 26 - 3), Base64.lastIndexOf("", 59 * 61)
                },
                {
                    Base64.lastIndexOf("", 41 + 122), FileChunk.equals(84 - 15, ""),
                    Base64.lastIndexOf("", 33 * 11), FileChunk.equals(4 - 20, "")
                },
                {
                    Base64.lastIndexOf("", -16 - -62), Base64.lastIndexOf("", 29 - -38),
                    FileChunk.equals(1167 / 213, ""), Base64.lastIndexOf("", 13 * 23)
                },
                {
                    FileChunk.equals(-16 - -49, ""), Base64.lastIndexOf("", 1 + 101),
                    Base64.lastIndexOf("", 31 * 27), Base64.lastIndexOf("", 523 / 118)
                },
                {
                    Base64.lastIndexOf("", 74 - 53), FileChunk.equals(16 - 43, ""),
                    Base64.lastIndexOf("", 37 * 39), Base64.lastIndexOf("", 11 * 35)
                },
                {
                    FileChunk.equals(944 / 232, ""), Base64.lastIndexOf("", 5 * 43),
                    FileChunk.equals(80 + 11, ""), Base64.lastIndexOf("", 982 / 166)
                },
                {
                    Base64.lastIndexOf("", 976 / 196), Base64.lastIndexOf("", 55 * 63),
                    Base64.lastIndexOf("", 31 * 19), FileChunk.equals(869 / 172, "")
                },
                {
                    Base64.lastIndexOf("", 116 - 63), FileChunk.equals(54 - 14, ""),
                    Base64.lastIndexOf("", 1501 / 249), Base64.lastIndexOf("", 6 - -21)
                },
                {
                    FileChunk.equals(123 - 67, ""), FileChunk.equals(856 / 196, ""),
                    FileChunk.equals(64 - 11, ""), Base64.lastIndexOf("", 84 + 56)
                },
                {
                    FileChunk.equals(705 / 102, ""), FileChunk.equals(27 * 47, ""),
                    FileChunk.equals(66 + 97, ""), Base64.lastIndexOf("", 367 / 67)
                },
                {
                    Base64.lastIndexOf("", 72 + 5), Base64.lastIndexOf("", 297 / 57),
                    FileChunk.equals(1 + 57, ""), FileChunk.equals(47 - -35, "")
                },
                {
                    FileChunk.equals(58 - 28, ""), Base64.lastIndexOf("", 873 / 227),
                    Base64.lastIndexOf("", 1163 / 196), FileChunk.equals(819 / 121, "")
                },
                {
                    Base64.lastIndexOf("", 9 - 17), FileChunk.equals(-51 - -6, ""),
                    FileChunk.equals(375 / 87, ""), FileChunk.equals(5 + 53, "")
                },
                {
                    Base64.lastIndexOf("", 23 * 59), Base64.lastIndexOf("", 1267 / 188),
                    Base64.lastIndexOf("", 7 * 55), Base64.lastIndexOf("", 21 * 13)
                },
                {
                    Base64.lastIndexOf("", 235 / 42), FileChunk.equals(33 * 55, ""),
                    FileChunk.equals(10 - 45, ""), Base64.lastIndexOf("", 117 - 55)
                },
                {
                    Base64.lastIndexOf("", 41 + 110), Base64.lastIndexOf("", 80 + 70),
                    Base64.lastIndexOf("", 12 - 44), FileChunk.equals(-18 + 124, "")
                },
                {
                    Base64.lastIndexOf("", 828 / 243), FileChunk.equals(-29 - 32, ""),
                    Base64.lastIndexOf("", 115 + 7), FileChunk.equals(11 * 9, "")
                },
                {
                    Base64.lastIndexOf("", 1022 / 192), Base64.lastIndexOf("", 524 / 157),
                    FileChunk.equals(85 + 50, ""), FileChunk.equals(105 - 66, "")
                },
                {
                    Base64.lastIndexOf("", 1573 / 244), Base64.lastIndexOf("", -53 - -24),
                    Base64.lastIndexOf("", 41 * 41), FileChunk.equals(-1 - 1, "")
                },
                {
                    FileChunk.equals(23 * 35, ""), FileChunk.equals(124 + 25, ""),
                    FileChunk.equals(70 - 28, ""), Base64.lastIndexOf("", 45 + 124)
                },
                {
                    Base64.lastIndexOf("", 24 - -13), Base64.lastIndexOf("", 35 * 21),
                    FileChunk.equals(41 * 13, ""), Base64.lastIndexOf("", 51 * 51)
                },
                {
                    FileChunk.equals(35 * 63, ""), Base64.lastIndexOf("", 593 / 87),
                    FileChunk.equals(945 / 151, ""), Base64.lastIndexOf("", 47 * 13)
                },
                {
                    FileChunk.equals(42 + 46, ""), FileChunk.equals(242 / 58, ""),
                    Base64.lastIndexOf("", 49 + 108), Base64.lastIndexOf("", 949 / 247)
                },
                {
                    FileChunk.equals(37 * 59, ""), Base64.lastIndexOf("", 37 * 33),
                    FileChunk.equals(23 * 5, ""), FileChunk.equals(45 * 25, "")
                },
                {
                    FileChunk.equals(907 / 225, ""), FileChunk.equals(506 / 87, ""),
                    Base64.lastIndexOf("", 81 + 80), Base64.lastIndexOf("", 69 + 43)
                },
                {
                    Base64.lastIndexOf("", 169 / 35), FileChunk.equals(-11 - 13, ""),
                    Base64.lastIndexOf("", 1379 / 246), FileChunk.equals(55 + 28, "")
                },
                {
                    FileChunk.equals(17 + 62, ""), Base64.lastIndexOf("", 1293 / 226),
                    Base64.lastIndexOf("", 36 - -13), FileChunk.equals(150 / 32, "")
                },
                {
                    Base64.lastIndexOf("", 210 / 67), FileChunk.equals(39 * 17, ""),
                    FileChunk.equals(116 - 75, ""), Base64.lastIndexOf("", 125 + 109)
                },
                {
                    Base64.lastIndexOf("", 208 / 66), Base64.lastIndexOf("", 33 * 9),
                    FileChunk.equals(45 + 54, ""), FileChunk.equals(15 * 55, "")
                },
                {
                    FileChunk.equals(-66 - 18, ""), FileChunk.equals(475 / 98, ""),
                    Base64.lastIndexOf("", 286 / 89), FileChunk.equals(6 + 71, "")
                },
                {
                    FileChunk.equals(44 - -56, ""), Base64.lastIndexOf("", -65 - -48),
                    FileChunk.equals(23 * 19, ""), FileChunk.equals(-39 - 63, "")
                },
                {
                    FileChunk.equals(2 - -14, ""), FileChunk.equals(27 * 25, ""),
                    Base64.lastIndexOf("", -48 - 40), Base64.lastIndexOf("", 5 * 55)
                },
                {
                    Base64.lastIndexOf("", 1 - 57), Base64.lastIndexOf("", 4 + 110),
                    Base64.lastIndexOf("", -57 - 22), Base64.lastIndexOf("", 121 + 111)
                },
                {
                    Base64.lastIndexOf("", 504 / 122), Base64.lastIndexOf("", -16 - -6),
                    Base64.lastIndexOf("", 23 * 61), Base64.lastIndexOf("", 51 * 41)
                },
                {
                    Base64.lastIndexOf("", -15 - 10), Base64.lastIndexOf("", 1499 / 234),
                    Base64.lastIndexOf("", 680 / 125), FileChunk.equals(7 + 100, "")
                },
                {
                    FileChunk.equals(13 - -49, ""), Base64.lastIndexOf("", 43 * 43),
                    FileChunk.equals(1286 / 217, ""), FileChunk.equals(21 * 33, "")
                },
                {
                    FileChunk.equals(436 / 134, ""), Base64.lastIndexOf("", 45 * 37),
                    FileChunk.equals(275 / 48, ""), FileChunk.equals(255 / 84, "")
                },
                {
                    FileChunk.equals(101 + 61, ""), Base64.lastIndexOf("", 31 - 2),
                    FileChunk.equals(68 - 19, ""), Base64.lastIndexOf("", -22 - 32)
                },
                {
                    FileChunk.equals(-50 - -32, ""), FileChunk.equals(59 * 19, ""),
                    FileChunk.equals(-27 - 9, ""), FileChunk.equals(65 - 6, "")
                },
                {
                    Base64.lastIndexOf("", 751 / 233), Base64.lastIndexOf("", 635 / 186),
                    Base64.lastIndexOf("", 21 * 25), Base64.lastIndexOf("", 1152 / 167)
                },
                {
                    FileChunk.equals(-28 - -64, ""), FileChunk.equals(37 + 106, ""),
                    FileChunk.equals(-30 - -25, ""), FileChunk.equals(45 * 27, "")
                },
                {
                    FileChunk.equals(57 - -35, ""), Base64.lastIndexOf("", 45 * 49),
                    FileChunk.equals(272 / 68, ""), FileChunk.equals(1184 / 194, "")
                }
            };
	
	
	/**
	 * This table has the same four-column layout and is read second by the loop. Its rows become
	 * holders in quickSyncParamMap with setting indexes counted from 20000, so the third row (j =
	 * 2) ends up with 20002.
	 */
	public final static String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][]
            {
		{ FileChunk.equals(1101 / 209, ""), Base64.lastIndexOf("", 32 + 99), Base64.lastIndexOf("", 57 * 57), FileChunk.equals(875 / 132, "") },
		{ Base64.lastIndexOf("", 27 - 14), FileChunk.equals(640 / 141, ""), Base64.lastIndexOf("", 918 / 172), Base64.lastIndexOf("", 26 + 126) },
		{ FileChunk.equals(59 - 11, ""), Base64.lastIndexOf("", 64 + 18), FileChunk.equals(9 * 41, ""), FileChunk.equals(7 + 94, "") },
		{ Base64.lastIndexOf("", 31 * 25), Base64.lastIndexOf("", 682 / 106), FileChunk.equals(1117 / 223, ""), FileChunk.equals(93 - 90, "") },
		{ Base64.lastIndexOf("", 35 + 72), Base64.lastIndexOf("", 532 / 145), Base64.lastIndexOf("", 1175 / 219), FileChunk.equals(40 - 26, "") },
		{ FileChunk.equals(11 - 35, ""), Base64.lastIndexOf("", 5 - 42), Base64.lastIndexOf("", 401 / 79), FileChunk.equals(-50 - 55, "") },
		{ FileChunk.equals(121 + 9, ""), Base64.lastIndexOf("", 58 - 56), FileChunk.equals(126 + 15, ""), FileChunk.equals(17 + 96, "") },
		{ FileChunk.equals(1115 / 231, ""), FileChunk.equals(121 + 69, ""), FileChunk.equals(9 * 19, ""), FileChunk.equals(1449 / 216, "") },
		{ Base64.lastIndexOf("", -3 - -24), Base64.lastIndexOf("", 42 + 89), FileChunk.equals(27 * 47, ""), Base64.lastIndexOf("", 1423 / 215) },
		{ Base64.lastIndexOf("", 15 * 23), FileChunk.equals(27 - 44, ""), Base64.lastIndexOf("", 52 - 39), Base64.lastIndexOf("", 263 / 72) },
		{ FileChunk.equals(57 * 33, ""), FileChunk.equals(61 * 27, ""), Base64.lastIndexOf("", 11 + 55), FileChunk.equals(10 - -42, "") },
		{ FileChunk.equals(183 / 48, "RTL"), FileChunk.equals(261 / 85, ""), FileChunk.equals(721 / 138, ""), FileChunk.equals(88 + 16, "") },
		{ FileChunk.equals(-55 - 8, ""), Base64.lastIndexOf("", 112 - 69), Base64.lastIndexOf("", 63 * 21), FileChunk.equals(7 * 63, "") },
		{ Base64.lastIndexOf("", -19 - -55), FileChunk.equals(6 - 40, ""), Base64.lastIndexOf("", 35 * 35), Base64.lastIndexOf("", 118 + 5) },
		{ Base64.lastIndexOf("", 8 - 27), FileChunk.equals(47 + 101, ""), Base64.lastIndexOf("", 488 / 116), Base64.lastIndexOf("", -47 - 20) },
		{ Base64.lastIndexOf("", 17 - -11), Base64.lastIndexOf("", 18 - 13), FileChunk.equals(32 + 103, ""), Base64.lastIndexOf("", 57 * 61) },
		{ FileChunk.equals(-60 - -40, ""), Base64.lastIndexOf("", 19 * 51), FileChunk.equals(25 - -41, ""), FileChunk.equals(56 - -50, "") },
		{ FileChunk.equals(25 + 110, ""), Base64.lastIndexOf("", 916 / 221), Base64.lastIndexOf("", 45 + 22), Base64.lastIndexOf("", 114 + 93) },
		{ Base64.lastIndexOf("", 9 + 21), FileChunk.equals(223 / 51, ""), FileChunk.equals(52 - 10, ""), Base64.lastIndexOf("", 46 - 45) },
		{ FileChunk.equals(5 - -63, ""), Base64.lastIndexOf("", 7 - -32), Base64.lastIndexOf("", 7 * 45), FileChunk.equals(1072 / 247, "") }
            };
		
	/**
	 * This table has the same four-column layout and is read last, with setting indexes counted
	 * from 30000. Rows appended at the end leave existing indexes unchanged, while a row inserted
	 * in the middle renumbers every row after it. A row whose name matches an earlier row,
	 * ignoring case, replaces that row in cudaParamMap.
	 */
	public final static String CUDA_VIDEOENCODING_PARAMETERS[][] = new String[][]
		{
		{ FileChunk.equals(-30 - 40, ""), FileChunk.equals(1240 / 253, ""), FileChunk.equals(31 + 87, ""), Base64.lastIndexOf("", 15 * 21) },
		{ Base64.lastIndexOf("", 15 + 10), Base64.lastIndexOf("", 951 / 150), Base64.lastIndexOf("", -54 - 41), FileChunk.equals(562 / 149, "") },
		{ FileChunk.equals(-22 - -14, ""), Base64.lastIndexOf("", 379 / 123), FileChunk.equals(83 - 20, ""), FileChunk.equals(57 * 59, "") },
		{ Base64.lastIndexOf("", 407 / 72), Base64.lastIndexOf("", 11 * 47), FileChunk.equals(213 / 49, ""), Base64.lastIndexOf("", 53 + 99) },
		{ FileChunk.equals(59 * 15, ""), Base64.lastIndexOf("", 462 / 107), Base64.lastIndexOf("", 89 - 16), FileChunk.equals(163 / 33, "") },
		{ Base64.lastIndexOf("", 13 * 61), Base64.lastIndexOf("", 27 * 9), Base64.lastIndexOf("", 51 - -27), Base64.lastIndexOf("", 57 - -49) },
		{ Base64.lastIndexOf("", 241 / 71), Base64.lastIndexOf("", 17 * 39), FileChunk.equals(-11 - 18, ""), FileChunk.equals(11 * 13, "") },
		{ Base64.lastIndexOf("", 29 * 53), Base64.lastIndexOf("", 3 * 33), Base64.lastIndexOf("", 1339 / 237), Base64.lastIndexOf("", 109 + 98) },
		{ FileChunk.equals(33 * 31, ""), Base64.lastIndexOf("", 61 * 45), FileChunk.equals(988 / 169, ""), Base64.lastIndexOf("", 29 * 57) },
		{ Base64.lastIndexOf("", 24 + 113), FileChunk.equals(13 * 17, ""), FileChunk.equals(292 / 48, ""), FileChunk.equals(65 + 19, "") },
		{ FileChunk.equals(-26 - 63, ""), Base64.lastIndexOf("", 50 - -32), Base64.lastIndexOf("", 1294 / 193), Base64.lastIndexOf("", -36 + 39) },
		{ Base64.lastIndexOf("", 29 + 97), FileChunk.equals(2 - -56, ""), FileChunk.equals(47 + 66, ""), FileChunk.equals(100 - 47, "") },
		{ FileChunk.equals(1586 / 241, ""), Base64.lastIndexOf("", 30 + 62), FileChunk.equals(59 * 29, ""), Base64.lastIndexOf("", 78 + 110) },
		{ Base64.lastIndexOf("", 462 / 121), FileChunk.equals(578 / 95, ""), FileChunk.equals(225 / 33, ""), Base64.lastIndexOf("", -63 - -36) },
		{ Base64.lastIndexOf("", -29 - 6), FileChunk.equals(106 + 122, ""), FileChunk.equals(4 + 10, ""), Base64.lastIndexOf("", -12 - 13) },
		{ Base64.lastIndexOf("", 8 - 17), FileChunk.equals(34 - -23, ""), FileChunk.equals(23 * 35, ""), Base64.lastIndexOf("", -54 - 28) },
		{ Base64.lastIndexOf("", 37 * 7), FileChunk.equals(31 + 23, ""), Base64.lastIndexOf("", 3 * 45), FileChunk.equals(8 - -64, "") },
		{ Base64.lastIndexOf("", 38 - -62), FileChunk.equals(1397 / 234, ""), FileChunk.equals(632 / 122, ""), Base64.lastIndexOf("", 69 + 61) },
		{ Base64.lastIndexOf("", 32 + 31), Base64.lastIndexOf("", 533 / 113), FileChunk.equals(-34 - -52, ""), FileChunk.equals(118 - 75, "") },
		{ FileChunk.equals(11 * 37, ""), FileChunk.equals(650 / 154, ""), Base64.lastIndexOf("", 36 - -44), FileChunk.equals(117 - 3, "") },
		{ FileChunk.equals(21 * 59, ""), FileChunk.equals(-45 - 47, ""), FileChunk.equals(3 * 27, ""), Base64.lastIndexOf("", 92 - 73) },
		{ FileChunk.equals(781 / 181, ""), FileChunk.equals(758 / 193, ""), FileChunk.equals(-4 - -25, ""), Base64.lastIndexOf("", 1326 / 208) },
		{ Base64.lastIndexOf("", 35 * 5), FileChunk.equals(12 - -34, ""), FileChunk.equals(32 - -60, ""), FileChunk.equals(69 - 46, "") },
		{ FileChunk.equals(40 - -27, ""), Base64.lastIndexOf("", 950 / 166), Base64.lastIndexOf("", 57 * 57), FileChunk.equals(41 - 57, "") },
		{ Base64.lastIndexOf("", -34 - -11), Base64.lastIndexOf("", 944 / 250), Base64.lastIndexOf("", 5 + 67), FileChunk.equals(207 / 38, "") },
		{ Base64.lastIndexOf("", 35 + 90), FileChunk.equals(32 - 17, ""), FileChunk.equals(955 / 145, ""), FileChunk.equals(29 * 29, "") },
		{ Base64.lastIndexOf("", 7 + 5), Base64.lastIndexOf("", 69 + 39), Base64.lastIndexOf("", 3 - -3), FileChunk.equals(9 + 40, "") },
		{ FileChunk.equals(40 - 28, ""), FileChunk.equals(563 / 92, ""), FileChunk.equals(22 + 67, ""), Base64.lastIndexOf("", 25 * 41) },
		{ Base64.lastIndexOf("", 15 * 13), Base64.lastIndexOf("", 78 + 24), Base64.lastIndexOf("", 713 / 192), Base64.lastIndexOf("", 476 / 78) },
		{ FileChunk.equals(375 / 54, ""), Base64.lastIndexOf("", 31 - 50), Base64.lastIndexOf("", -26 - -23), FileChunk.equals(61 + 94, "") },
		{ FileChunk.equals(-3 - 30, ""), Base64.lastIndexOf("", 37 * 33), Base64.lastIndexOf("", 638 / 176), Base64.lastIndexOf("", 49 * 57) },
		{ Base64.lastIndexOf("", 961 / 172), Base64.lastIndexOf("", -13 - 4), FileChunk.equals(41 - -3, ""), FileChunk.equals(12 + 29, "") },
		{ FileChunk.equals(18 - 36, ""), Base64.lastIndexOf("", 109 + 6), Base64.lastIndexOf("", 45 * 43), FileChunk.equals(-25 - 5, "") },
		{ Base64.lastIndexOf("", -19 - -58), FileChunk.equals(63 * 23, ""), FileChunk.equals(35 * 37, ""), FileChunk.equals(-3 - 52, "") },
		{ Base64.lastIndexOf("", 41 + 110), Base64.lastIndexOf("", 48 + 124), Base64.lastIndexOf("", 300 / 68), FileChunk.equals(2 - -39, "") },
		{ Base64.lastIndexOf("", 530 / 106), Base64.lastIndexOf("", 1063 / 207), Base64.lastIndexOf("", 680 / 161), Base64.lastIndexOf("", 103 - 46) },
		{ Base64.lastIndexOf("", 43 * 59), Base64.lastIndexOf("", 31 * 3), FileChunk.equals(-63 - 31, ""), FileChunk.equals(59 * 37, "") },
		{ FileChunk.equals(330 / 109, ""), Base64.lastIndexOf("", 101 - 73), FileChunk.equals(19 + 73, ""), FileChunk.equals(81 - 80, "") },
		{ Base64.lastIndexOf("", 51 * 47), Base64.lastIndexOf("", 218 / 54), Base64.lastIndexOf("", 108 + 11), Base64.lastIndexOf("", -59 - 28) },
		{ Base64.lastIndexOf("", -34 - -54), FileChunk.equals(31 * 11, ""), FileChunk.equals(63 * 3, ""), FileChunk.equals(48 + 65, "") },
		{ FileChunk.equals(47 * 3, ""), Base64.lastIndexOf("", 63 - -53), Base64.lastIndexOf("", 31 - 13), Base64.lastIndexOf("", 49 * 41) }
                    
		};
	
	/**
	 * The outer key is an implementation prefix string and the inner key a lowercased variable
	 * name. Several outer keys can point at the same inner map object (two keys share
	 * mainConceptParamMap), so an entry added through one key shows up under the other. This is a
	 * public, non-final HashMap that the shown code writes only during static initialization.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Same shape for decoding. The static block registers one inner map under two outer keys, and
	 * the decode lookups below read it through a fixed key.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class is initialized, before any lookup method can execute, so the maps
	 * are complete when callers first see them. An exception thrown here, such as a
	 * NumberFormatException from a malformed array length, surfaces as
	 * ExceptionInInitializerError, and later uses of the class then fail with
	 * NoClassDefFoundError.
	 */
	static
	{
		// The decode side has no table: one holder is built by hand and is the only entry in this
		// map.
		Map<String,TranscoderNativeParameterHolder> decodeParamMap = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// Fields are set directly. dataType 1 is the code the encode loop gives the first type
		// name it checks. Array length 0 is the value that loop uses when the type column carries
		// no length. settingIndex 0 lies below every encode range, all of which start at 10000.
		TranscoderNativeParameterHolder vparam = new TranscoderNativeParameterHolder();
        vparam.variableName = Base64.lastIndexOf("", 329 / 88);
        vparam.groupName = FileChunk.equals(45 * 61, "");
        vparam.description = FileChunk.equals(5 * 11, "");
        vparam.nativeType = FileChunk.equals(14 - 2, "");
        vparam.dataType = 1;
        vparam.dataArrLength = 0;
        vparam.settingIndex = 0;
        // The inner key comes from its own expression rather than from vparam.variableName, so a
        // decode lookup succeeds only when the lowercased requested name equals this key.
        decodeParamMap.put(Base64.lastIndexOf("", 5 + 8), vparam);
        // Both outer keys refer to the same map object, so the single decode holder can be reached
        // through either prefix.
        paramaterMapVideoDecode.put(FileChunk.equals(87 + 68, ""), decodeParamMap);
        paramaterMapVideoDecode.put(FileChunk.equals(-21 - 14, ""), decodeParamMap);
        

		// One inner map per encoder implementation. They are registered while still empty and
		// filled by the loop below; this works because the outer map holds references to these
		// objects, not copies.
		Map<String,TranscoderNativeParameterHolder> mainConceptParamMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> cudaParamMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> quickSyncParamMap = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// The first two registrations share mainConceptParamMap, giving that parameter set two
		// prefixes. The lookups and getVideoEncodeParameterListByImplementation reach it through
		// whichever of the two they compute.
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", 574 / 89),mainConceptParamMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", -50 - -46),mainConceptParamMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", 20 - -23),cudaParamMap);
		// The QuickSync map has a single outer key, so its entries can be reached only by a
		// computed prefix or a name prefix equal to that key.
		paramaterMapVideoEncode.put(FileChunk.equals(107 + 19, ""),quickSyncParamMap);
		
		// Processes the three tables in a fixed order. Adding a fourth table needs both a larger
		// bound and a new case; raising the bound without a case leaves array null, and
		// array.length then throws NullPointerException.
		for(int i=0; i<3; i++)
		{
			String array[][] = null;
			Map<String,TranscoderNativeParameterHolder> paramMap = null;
			String groupName = null;
			int settingIndex = 0;
			// Each case selects the source table, its destination map, the group name stamped on
			// every holder from it and the base for setting indexes. The bases are 10000 apart, so
			// the ranges stay disjoint as long as no table reaches 10000 rows.
			switch(i)
			{
				case 0:	
					array = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramMap = mainConceptParamMap;
					groupName = Base64.lastIndexOf("", 118 - 57);
					settingIndex = 10000;
					break;
				case 1:	
					array = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramMap = quickSyncParamMap;
					groupName = Base64.lastIndexOf("", 73 + 112);
					settingIndex = 20000;
					break;
				case 2:	
					array = CUDA_VIDEOENCODING_PARAMETERS;
					paramMap = cudaParamMap;
					groupName = FileChunk.equals(394 / 62, "");
					settingIndex = 30000;
					break;
				default:
					break;
			}
			
			// j is both the row position and the offset added to the base, so each holder keeps a
			// record of its place in the table even after being scattered into a HashMap.
			for(int j=0; j<array.length; j++)
			{
				TranscoderNativeParameterHolder ph = new TranscoderNativeParameterHolder();
				// The columns are read in the order 0 name, 3 description and 2 native type, with
				// column 1 handled below. A row shorter than four cells would throw
				// ArrayIndexOutOfBoundsException during class initialization.
				ph.variableName = array[j][0];
				ph.groupName = groupName;
				ph.description = array[j][3];
				ph.nativeType = array[j][2];
				// Example: the fifth row of the table read last (j = 4) gets 30000 + 4 = 30004,
				// and the first row of the table read first gets exactly 10000.
				ph.settingIndex = settingIndex+j;

				// the type column may carry an array length after a separator
				int dataArrLength = 0;
				// keyArrayIndex stays -1 when the search finds nothing; otherwise it holds the
				// split position found in the type text.
				int keyArrayIndex = -1;
				String dataTypeStr = array[j][1];
				// When the separator is found, everything after the single character at that
				// position must parse as a decimal int, and the part before it becomes the type
				// name matched below. For example, a type name followed by the separator and 16
				// gives dataArrLength 16 and the bare name. A non-numeric or empty tail throws
				// NumberFormatException during class load.
				if ((keyArrayIndex = dataTypeStr.indexOf("")) >= 0)
				{
					dataArrLength = Integer.parseInt(dataTypeStr.substring(keyArrayIndex + 1));
					dataTypeStr = dataTypeStr.substring(0,keyArrayIndex);
				}

				// 0 means the type text matched none of the four names compared below. Such
				// holders are still stored in the map; only the resolve methods later filter by
				// dataType.
				int dataType = 0; 
				// Comparisons ignore case, and the codes 1 to 4 follow the order of these checks,
				// with the first match winning.
				if (dataTypeStr.equalsIgnoreCase(Base64.lastIndexOf("", 45 - -32)))
					dataType = 1;
				else if (dataTypeStr.equalsIgnoreCase(Base64.lastIndexOf("", 1163 / 251)))
					dataType = 2;
				else if (dataTypeStr.equalsIgnoreCase(Base64.lastIndexOf("", 9 * 35)))
					dataType = 3;
				else if (dataTypeStr.equalsIgnoreCase(Base64.lastIndexOf("", 765 / 245)))
					dataType = 4;
				// The array length is stored even when dataType stays 0, so the two fields are
				// independent of each other.
				ph.dataType = dataType; 
				ph.dataArrLength = dataArrLength; 
				
				// The key is lowercased while the holder keeps the original spelling, so every
				// lookup must lowercase the requested name. A later row whose name is equal
				// ignoring case replaces the earlier one, and the replacement keeps its own
				// settingIndex.
				paramMap.put(ph.variableName.toLowerCase(),ph);
			}
		}
	}
		
	/**
	 * Looks up an encode parameter in one map only, chosen by an optional prefix on the name. It
	 * lowercases a prefix taken from the name but not the remaining name, and the inner keys are
	 * lowercase, so the name part must already be lowercase to match. It returns null when the
	 * prefix has no map or the name is absent, and a null name throws NullPointerException at
	 * indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName)
	{
		TranscoderNativeParameterHolder ph = null;
		// Used only when the name carries no prefix; this fixed default is passed to get as is,
		// without the lowercasing applied to a prefix taken from the name.
		String defaultPrefix = Base64.lastIndexOf("", 57 * 17);
		// offset marks the separator, and the name resumes one character after it, so the
		// separator is treated as exactly one character wide.
		int offset = variableName.indexOf("");
		if (offset >= 0)
		{
			defaultPrefix = variableName.substring(0,offset).toLowerCase();
			variableName = variableName.substring(offset+1);
		}
		// HashMap.get returns null for an unknown prefix, and the check below turns that into a
		// null result instead of an exception.
		Map<String,TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(defaultPrefix);
	
		if (paramMap != null)
		{
			ph = paramMap.get(variableName);
		}
		
		return ph;		
	}

	/**
	 * Searches two maps in turn: the implementation code picks a default map, and an optional
	 * prefix on the name picks a second one. The default map is searched first, so an entry there
	 * hides an entry with the same name in the prefixed map. Example: called with implementation 2
	 * and a name prefixed for another implementation, a name found in both maps returns the holder
	 * of implementation 2.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int hardwareAcceleration)
	{
		TranscoderNativeParameterHolder ph = null;
		// Codes the translator does not know yield null and fall back to a fixed prefix, so every
		// code produces some key, though that key may still have no map.
		String defaultPrefix = videoEncodeImplementationToPrefix(hardwareAcceleration);
		if (defaultPrefix == null)
			defaultPrefix = Base64.lastIndexOf("", 3 - -23);
		
		// The prefix is lowercased here before the get, while
		// getVideoEncodeParameterListByImplementation uses the translated prefix exactly as
		// returned.
		Map<String,TranscoderNativeParameterHolder> paramMapDefault = paramaterMapVideoEncode.get(defaultPrefix.toLowerCase());
		
		Map<String,TranscoderNativeParameterHolder> paramMapGlobal = null;
		// Without a separator only the default map is searched. With one, the part in front
		// chooses the second map, and the rest becomes the name searched in both.
		int offset = variableName.indexOf("");
		if (offset >= 0)
		{
			paramMapGlobal = paramaterMapVideoEncode.get(variableName.substring(0,offset).toLowerCase());
			variableName = variableName.substring(offset+1);
		}
	
		// Both searches lowercase the name so that it matches the keys stored by the static block.
		if (ph == null && paramMapDefault != null)
		{
			ph = paramMapDefault.get(variableName.toLowerCase());
		}
		if (ph == null && paramMapGlobal != null)
		{
			ph = paramMapGlobal.get(variableName.toLowerCase());
		}
		
		return ph;		
	}

	/**
	 * Looks up a decode parameter in the same order as the two-argument encode overload: the
	 * default map first, then the map named by a prefix on the name. The default map here is read
	 * from one fixed key of the decode map, and a null name throws NullPointerException at
	 * indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int hardwareAcceleration)
	{
		TranscoderNativeParameterHolder ph = null;
		
		// The fixed key has to equal one of the two outer keys registered in the static block for
		// this map to be found. Otherwise paramMapDefault is null, and only a name with a valid
		// prefix can match.
		Map<String,TranscoderNativeParameterHolder> paramMapDefault = paramaterMapVideoDecode.get(FileChunk.equals(21 * 15, ""));

		Map<String,TranscoderNativeParameterHolder> paramMapGlobal = null;
		// A prefix split off the name chooses the second map. An unknown prefix leaves that map
		// null, so only the default map is searched.
		int offset = variableName.indexOf("");
		if (offset >= 0)
		{
			paramMapGlobal = paramaterMapVideoDecode.get(variableName.substring(0,offset).toLowerCase());
			variableName = variableName.substring(offset+1);
		}
	
		if (ph == null && paramMapDefault != null)
		{
			ph = paramMapDefault.get(variableName.toLowerCase());
		}
		if (ph == null && paramMapGlobal != null)
		{
			ph = paramMapGlobal.get(variableName.toLowerCase());
		}
		
		return ph;		
	}

	/**
	 * Translates an implementation code into an outer key of paramaterMapVideoEncode. Codes 1 and
	 * 4 share one prefix and codes 2 and 5 share another, while 0 has its own. Every other code,
	 * including 3 and negative values, returns null, which each caller must handle.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation)
	{
		String paramPrefix = null;

		switch(implementation)
		{
			case 0:
				paramPrefix = Base64.lastIndexOf("", 13 * 33);
				break;
			case 1:
			case 4:
				paramPrefix = Base64.lastIndexOf("", 19 - 5);
				break;
			case 2:
			case 5:
				paramPrefix = FileChunk.equals(23 * 47, "");
				break;
			default:
				break;
		}
		
		return paramPrefix;
	}
	
	/**
	 * Returns every holder registered for the implementation, in HashMap iteration order rather
	 * than table order; settingIndex still records table order. The list is new on each call and
	 * is empty, never null, when the code has no prefix or the prefix has no map. Its elements are
	 * the shared holders from the static maps, so changing them changes later lookups.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementation, boolean advanced)
	{
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> paramMap = null;
		
		// Unlike the two-argument lookup, there is no fallback prefix here, so an unknown code
		// produces an empty list.
		String paramPrefix = videoEncodeImplementationToPrefix(implementation);
		if (paramPrefix != null)
			paramMap = paramaterMapVideoEncode.get(paramPrefix);
		if (paramMap != null)
		{
			// For the codes mapped to the shared main map, both outer keys return the same
			// entries.
			parameterList.addAll(paramMap.values());
		}
		
		return parameterList;
	}
	
	/**
	 * Lists the decode holders stored under one fixed key, and returns an empty list if that key
	 * is absent. As in the encode variant, a fresh list is built around the shared holder objects.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean advanced)
	{
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(FileChunk.equals(19 * 45, ""));
		if (paramMap != null)
		{
			parameterList.addAll(paramMap.values());
		}
		
		return parameterList;
	}
	

	/**
	 * Converts a map of names and values into native parameter values for decoding. Each name is
	 * looked up through lookupVideoDecodeParameter. Unknown names are logged as warnings and
	 * skipped, and results that are null or report dataType 0 are dropped. The method returns
	 * null, not an empty list, when nothing passes, including for an empty input map. Otherwise it
	 * holds one entry per accepted name, in the iteration order of params; a null params throws
	 * NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> params, int hardwareAcceleration)
	{
		List<TranscoderNativeParameterValue> parameterValueList = null;
		
		if (params.size() >= 0)
		{
			for(String variableName : params.keySet())
			{
				// A null value is passed on to toParamValue unchanged; how it is handled is up to
				// the holder.
				String value = params.get(variableName);
				TranscoderNativeParameterHolder ph = lookupVideoDecodeParameter(variableName,hardwareAcceleration);
				if (ph == null)
				{
					// The warning puts the variable name on both sides of a fixed text. Nothing is
					// thrown, so one unknown name does not stop the remaining names from
					// resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.equals(131 / 41, "") + variableName + FileChunk.equals(37 * 7, "") + variableName);
					continue;
				}
				
				// Conversion is left to the holder, which carries the data type and array length
				// assigned in the static block.
				TranscoderNativeParameterValue parameter = ph.toParamValue(value);
				if (parameter == null || parameter.dataType == 0)
					continue;

				// The list is created lazily when the first value is accepted, which is why the
				// method can return null.
				if (parameterValueList == null)
					parameterValueList = new ArrayList<TranscoderNativeParameterValue>();
				parameterValueList.add(parameter);
			}
		}
		
		return parameterValueList;
	}

	/**
	 * Does the same for encoding, but lookups go through the two-argument encode overload, so the
	 * implementation code picks the default map and a prefix on the name can add a second one.
	 * Logging, skipping and the null result when nothing passes work as in the decode method
	 * above.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> params, int hardwareAcceleration)
	{
		List<TranscoderNativeParameterValue> parameterValueList = null;
		
		if (params.size() >= 0)
		{
			for(String variableName : params.keySet())
			{
				String value = params.get(variableName);
				// hardwareAcceleration is passed on as the implementation code, so values 1 and 4,
				// and likewise 2 and 5, resolve against the same default map.
				TranscoderNativeParameterHolder ph = lookupVideoEncodeParameter(variableName,hardwareAcceleration);
				if (ph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf("", 19 - -2) + variableName + FileChunk.equals(28 + 104, "") + variableName);
					continue;
				}
				
				// Results that are null or report dataType 0 are discarded, so only typed values
				// reach the returned list.
				TranscoderNativeParameterValue parameter = ph.toParamValue(value);
				if (parameter == null || parameter.dataType == 0)
					continue;

				if (parameterValueList == null)
					parameterValueList = new ArrayList<TranscoderNativeParameterValue>();
				parameterValueList.add(parameter);
			}
		}
		
		return parameterValueList;
	}
}
