/*
 * Handles a client's connect request. It reads the connect object, copies its fields and
 * properties onto the client, and looks up the application and instance under the host's
 * application write lock. It then queues a result message that either accepts or rejects the
 * connection. Static string tables are filled at class load through helper calls and read by small
 * index getters, and serializeInt writes a variable-length integer. The connect path also builds
 * byte arrays from the lc pattern and from values in MediaStreamBase.sinfo, passes them to the
 * instance's connection counter, and checks them afterwards, ending the whole process on any
 * mismatch.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase {
	/**
	 * Public mutable switch read on every accepted connect; when false, the capabilities object is
	 * not set as body 2 of the result.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Public mutable switch read on every accepted connect; when false, the result omits the mixed
	 * array that carries the version string.
	 */
	public static boolean sendVersionArray = true;
	public static final String CONNECT_PROPERTY_PREFIX = "";
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Byte pattern that each check copies with System.arraycopy before changing it, so the shared
	 * array itself is only read here; its length sets every loop bound in the checks.
	 */
	public static final byte[] lc = { };
	public static final byte[] seedBytes = { };

	/**
	 * Holds strings built once, when the class is first used, from Base64.lastIndexOf and
	 * FileChunk.equals calls; they are read only through getN and getNS.
	 */
	static final class NameTable {
		/**
		 * Position in this array is the contract: getN returns the entry at an index, and getNS
		 * adds 26, so reordering or inserting entries changes what every caller receives.
		 */
		static String[] names = {
				Base64.lastIndexOf("", 2 + 36),
				FileChunk.equals(45 * 15, ""),
				Base64.lastIndexOf("", 74 + 77),
				FileChunk.equals(57 + 118, ""),
				Base64.lastIndexOf("", 35 - 39),
				Base64.lastIndexOf("", 126 - 83),
				FileChunk.equals(45 * 35, ""),
				Base64.lastIndexOf("", -37 - -27),
				FileChunk.equals(47 * 51, ""),
				FileChunk.equals(-29 - 52, ""),
				Base64.lastIndexOf("", 29 * 43),
				Base64.lastIndexOf("", 75 + 34),
				Base64.lastIndexOf("", 1354 / 227),
				Base64.lastIndexOf("", 7 * 13),
				Base64.lastIndexOf("", -60 - 21),
				Base64.lastIndexOf("", 29 * 17),
				Base64.lastIndexOf("", 3 - -29),
				Base64.lastIndexOf("", 491 / 107),
				Base64.lastIndexOf("", 45 - -61),
				FileChunk.equals(-32 - -30, ""),
				FileChunk.equals(-43 - 30, ""),
				Base64.lastIndexOf("", 51 * 49),
				FileChunk.equals(63 - -9, ""),
				Base64.lastIndexOf("", 51 * 21),
				FileChunk.equals(116 - 33, ""),
				Base64.lastIndexOf("", 47 * 33),
				Base64.lastIndexOf("", 60 - 62),
				Base64.lastIndexOf("", 698 / 148),
				Base64.lastIndexOf("", 948 / 157),
				FileChunk.equals(827 / 186, ""),
				FileChunk.equals(43 * 25, ""),
				Base64.lastIndexOf("", 57 * 27),
				FileChunk.equals(831 / 217, ""),
				Base64.lastIndexOf("", 25 * 17),
				FileChunk.equals(111 - 85, ""),
				FileChunk.equals(468 / 108, ""),
				Base64.lastIndexOf("", 182 / 58),
				Base64.lastIndexOf("", 11 + 115),
				FileChunk.equals(9 * 31, ""),
				Base64.lastIndexOf("", -53 - -38),
				FileChunk.equals(6 + 51, ""),
				FileChunk.equals(33 * 11, ""),
				Base64.lastIndexOf("", 1207 / 187),
				Base64.lastIndexOf("", -43 - -1),
				Base64.lastIndexOf("", -1 - -23),
				FileChunk.equals(271 / 57, ""),
				FileChunk.equals(635 / 133, ""),
				FileChunk.equals(408 / 60, ""),
				Base64.lastIndexOf("", 827 / 126),
				FileChunk.equals(53 * 21, ""),
				Base64.lastIndexOf("", 26 + 2),
				Base64.lastIndexOf("", 59 - 44),
				Base64.lastIndexOf("", 105 + 108),
				FileChunk.equals(49 * 45, ""),
				FileChunk.equals(3 * 21, ""),
				Base64.lastIndexOf("", -45 + 81),
				Base64.lastIndexOf("", 86 + 107),
				FileChunk.equals(119 + 119, ""),
				FileChunk.equals(113 - 87, ""),
				FileChunk.equals(31 * 43, ""),
				FileChunk.equals(15 - -18, ""),
				FileChunk.equals(63 - 8, ""),
				Base64.lastIndexOf("", 89 - 21),
				FileChunk.equals(45 * 35, ""),
				Base64.lastIndexOf("", 951 / 226),
				Base64.lastIndexOf("", 111 - 67),
				FileChunk.equals(46 + 111, ""),
				FileChunk.equals(2 - -37, ""),
				Base64.lastIndexOf("", 106 + 39),
				Base64.lastIndexOf("", 743 / 127),
				FileChunk.equals(858 / 145, ""),
				Base64.lastIndexOf("", 61 - 9),
				Base64.lastIndexOf("", -20 - -18),
				Base64.lastIndexOf("", 90 - 2),
				Base64.lastIndexOf("", 62 - -37),
				Base64.lastIndexOf("", -10 - 27),
				FileChunk.equals(210 / 52, ""),
				FileChunk.equals(16 + 23, ""),
				Base64.lastIndexOf("", 162 / 34),
				FileChunk.equals(95 + 58, ""),
				FileChunk.equals(-20 - 28, ""),
				Base64.lastIndexOf("", -40 - 49),
				Base64.lastIndexOf("", 45 * 47),
				Base64.lastIndexOf("", 47 * 53),
				FileChunk.equals(660 / 200, ""),
				FileChunk.equals(266 / 48, ""),
				FileChunk.equals(48 - 52, ""),
				FileChunk.equals(1111 / 212, ""),
				FileChunk.equals(53 * 53, ""),
				Base64.lastIndexOf("", 126 - 110),
				Base64.lastIndexOf("", 52 + 104),
				FileChunk.equals(39 * 27, ""),
				Base64.lastIndexOf("", 33 * 3),
				Base64.lastIndexOf("", 875 / 147),
				FileChunk.equals(31 * 37, ""),
				FileChunk.equals(-18 - -5, ""),
				Base64.lastIndexOf("", -32 + 59),
				Base64.lastIndexOf("", 57 + 60),
				FileChunk.equals(115 + 14, ""),
				Base64.lastIndexOf("", 821 / 166),
				FileChunk.equals(63 * 55, ""),
				Base64.lastIndexOf("", 100 + 97),
				FileChunk.equals(174 / 39, ""),
				FileChunk.equals(547 / 113, ""),
				FileChunk.equals(13 * 13, ""),
				FileChunk.equals(642 / 118, ""),
				FileChunk.equals(25 - 3, ""),
				FileChunk.equals(46 - 34, ""),
				Base64.lastIndexOf("", 1119 / 164),
				FileChunk.equals(26 - 8, ""),
				Base64.lastIndexOf("", 352 / 71),
				FileChunk.equals(25 * 53, ""),
				FileChunk.equals(37 * 31, ""),
				FileChunk.equals(1116 / 180, ""),
				Base64.lastIndexOf("", 518 / 105),
				FileChunk.equals(63 - 40, ""),
				Base64.lastIndexOf("", -12 - -35),
				FileChunk.equals(123 - 55, ""),
				Base64.lastIndexOf("", 107 + 24),
				Base64.lastIndexOf("", 61 * 35),
				Base64.lastIndexOf("", 19 * 45),
				Base64.lastIndexOf("", 858 / 131),
				Base64.lastIndexOf("", 663 / 166),
				Base64.lastIndexOf("", 1054 / 231),
				Base64.lastIndexOf("", 1000 / 232),
				FileChunk.equals(20 - 2, ""),
				FileChunk.equals(56 + 29, ""),
				Base64.lastIndexOf("", 11 * 61),
				FileChunk.equals(570 / 122, ""),
				FileChunk.equals(19 * 43, " !#$&#"),
				Base64.lastIndexOf("", 791 / 117),
				FileChunk.equals(51 * 31, ""),
				Base64.lastIndexOf("", 720 / 117),
				Base64.lastIndexOf("", 33 * 59),
				Base64.lastIndexOf("", 12 + 101),
				FileChunk.equals(700 / 165, ""),
				FileChunk.equals(-32 - 43, ""),
				FileChunk.equals(6 - 47, ""),
				Base64.lastIndexOf("", 75 - 71),
				FileChunk.equals(19 - 24, ""),
				Base64.lastIndexOf("", 1529 / 240),
				Base64.lastIndexOf("", 8 - 36),
				Base64.lastIndexOf("", -20 - 51),
				FileChunk.equals(553 / 89, ""),
				Base64.lastIndexOf("", 98 + 23),
				Base64.lastIndexOf("", 25 + 63),
				FileChunk.equals(102 + 77, ""),
				FileChunk.equals(57 * 11, ""),
				Base64.lastIndexOf("", 28 - 42),
				FileChunk.equals(490 / 100, ""),
				FileChunk.equals(43 - -29, ""),
				FileChunk.equals(-28 - 61, ""),
				FileChunk.equals(23 * 31, ""),
				Base64.lastIndexOf("", 17 - 15),
				Base64.lastIndexOf("", -43 - -28),
				Base64.lastIndexOf("", 90 + 15),
				Base64.lastIndexOf("", 124 + 5),
				FileChunk.equals(63 - -18, ""),
				Base64.lastIndexOf("", 34 + 15),
				FileChunk.equals(23 + 64, ""),
				FileChunk.equals(-32 - 23, ""),
				Base64.lastIndexOf("", -53 - -55),
				FileChunk.equals(24 + 81, ""),
				Base64.lastIndexOf("", -61 - -45),
				FileChunk.equals(103 + 75, ""),
				Base64.lastIndexOf("", 25 * 57),
				Base64.lastIndexOf("", 31 * 27),
				Base64.lastIndexOf("", -41 - -1),
				FileChunk.equals(757 / 187, ""),
				FileChunk.equals(3 * 9, ""),
				Base64.lastIndexOf("", 37 - 56),
				FileChunk.equals(19 - 15, "") };
	}

	/**
	 * Two string arrays filled at class initialisation by the same helper calls, exposed through
	 * getK2 and getP2.
	 */
	static final class KeyTable {
		/**
		 * Returned whole by getK2, so callers share this array and any write through that
		 * reference is seen by all later callers.
		 */
		static String[] hashKeys = {
				FileChunk.equals(15 * 19, ""),
				FileChunk.equals(41 * 35, ""),
				FileChunk.equals(489 / 115, ""),
				FileChunk.equals(122 - 26, ""),
				FileChunk.equals(1269 / 227, ""),
				FileChunk.equals(925 / 203, ""),
				Base64.lastIndexOf("", 1154 / 210),
				Base64.lastIndexOf("", 14 + 51),
				Base64.lastIndexOf("", 49 * 41),
				Base64.lastIndexOf("", 62 - 40),
				FileChunk.equals(-36 - 47, ""),
				FileChunk.equals(836 / 148, ""),
				Base64.lastIndexOf("", 177 / 41),
				Base64.lastIndexOf("", 475 / 133),
				FileChunk.equals(17 - 44, ""),
				FileChunk.equals(54 - -47, ""),
				FileChunk.equals(14 - 54, ""),
				Base64.lastIndexOf("", 77 + 60),
				Base64.lastIndexOf("", -21 - -44),
				FileChunk.equals(60 - 23, ""),
				FileChunk.equals(-35 - -38, ""),
				Base64.lastIndexOf("", 21 * 5),
				FileChunk.equals(29 * 17, ""),
				Base64.lastIndexOf("", 51 * 3),
				FileChunk.equals(314 / 83, ""),
				Base64.lastIndexOf("", 71 + 50),
				Base64.lastIndexOf("", -54 - 50),
				FileChunk.equals(-41 - 48, ""),
				Base64.lastIndexOf("", 78 + 54),
				FileChunk.equals(13 + 5, ""),
				FileChunk.equals(1348 / 223, ""),
				FileChunk.equals(19 * 43, ""),
				FileChunk.equals(33 * 63, ""),
				FileChunk.equals(36 - -49, ""),
				Base64.lastIndexOf("", 91 + 12),
				Base64.lastIndexOf("", 388 / 88),
				FileChunk.equals(43 * 61, ""),
				FileChunk.equals(688 / 145, ""),
				Base64.lastIndexOf("", 94 - 68),
				Base64.lastIndexOf("", 1397 / 216),
				FileChunk.equals(89 - 30, ""),
				FileChunk.equals(279 / 65, ""),
				Base64.lastIndexOf("", 380 / 116),
				FileChunk.equals(431 / 91, ""),
				FileChunk.equals(56 - 38, ""),
				Base64.lastIndexOf("", 1202 / 238),
				Base64.lastIndexOf("", 606 / 125),
				FileChunk.equals(597 / 91, ""),
				FileChunk.equals(63 * 5, ""),
				FileChunk.equals(53 * 5, ""),
				FileChunk.equals(25 * 49, ""),
				FileChunk.equals(19 * 63, ""),
				Base64.lastIndexOf("", 38 + 65),
				Base64.lastIndexOf("", 223 / 68),
				FileChunk.equals(20 + 32, ""),
				Base64.lastIndexOf("", 24 - 60),
				Base64.lastIndexOf("", -59 - 23),
				FileChunk.equals(-14 - 33, ""),
				Base64.lastIndexOf("", 19 + 67),
				Base64.lastIndexOf("", 499 / 84),
				Base64.lastIndexOf("", 24 + 87),
				Base64.lastIndexOf("", 670 / 200),
				Base64.lastIndexOf("", 415 / 77),
				FileChunk.equals(198 / 49, ""),
				FileChunk.equals(13 * 35, ""),
				FileChunk.equals(716 / 125, ""),
				FileChunk.equals(63 + 8, ""),
				FileChunk.equals(37 * 47, ""),
				Base64.lastIndexOf("", 116 + 126),
				Base64.lastIndexOf("", 51 * 39),
				Base64.lastIndexOf("", 3 * 29),
				Base64.lastIndexOf("", 21 * 19),
				Base64.lastIndexOf("", -13 - 32),
				Base64.lastIndexOf("", 60 - 31),
				FileChunk.equals(-22 - 46, ""),
				FileChunk.equals(41 * 41, ""),
				FileChunk.equals(36 - -58, ""),
				Base64.lastIndexOf("", 27 * 3),
				Base64.lastIndexOf("", 13 + 97),
				Base64.lastIndexOf("", 756 / 252),
				Base64.lastIndexOf("", 22 + 24),
				FileChunk.equals(1336 / 224, ""),
				FileChunk.equals(40 - -28, ""),
				Base64.lastIndexOf("", 685 / 109),
				Base64.lastIndexOf("", 53 - -34),
				FileChunk.equals(112 + 96, ""),
				Base64.lastIndexOf("", -40 - -29),
				Base64.lastIndexOf("", 3 - 25),
				Base64.lastIndexOf("", 354 / 61),
				Base64.lastIndexOf("", 33 + 13),
				FileChunk.equals(64 + 63, ""),
				FileChunk.equals(63 * 39, ""),
				Base64.lastIndexOf("", -46 - 14),
				Base64.lastIndexOf("", 21 * 27),
				Base64.lastIndexOf("", 47 * 59),
				FileChunk.equals(27 * 53, ""),
				Base64.lastIndexOf("", 37 * 47),
				FileChunk.equals(832 / 176, ""),
				FileChunk.equals(-65 - -7, ""),
				Base64.lastIndexOf("", 29 * 37) };

		/**
		 * Read one entry at a time through getP2; the index is not range-checked, so a bad index
		 * throws ArrayIndexOutOfBoundsException.
		 */
		static String[] valueKeys = {
				FileChunk.equals(-32 - 47, ""),
				Base64.lastIndexOf("", 35 - -15),
				FileChunk.equals(552 / 80, ""),
				FileChunk.equals(469 / 140, ""),
				FileChunk.equals(-18 + 96, ""),
				Base64.lastIndexOf("", -33 - 34),
				FileChunk.equals(778 / 121, ""),
				FileChunk.equals(29 * 25, ""),
				Base64.lastIndexOf("", 37 - 4),
				FileChunk.equals(-35 + 72, ""),
				Base64.lastIndexOf("", 23 + 116),
				FileChunk.equals(63 * 39, ""),
				FileChunk.equals(-18 - -20, ""),
				Base64.lastIndexOf("", 91 + 43),
				Base64.lastIndexOf("", 31 * 63),
				FileChunk.equals(75 + 52, ""),
				Base64.lastIndexOf("", 346 / 52),
				Base64.lastIndexOf("", 31 * 27),
				FileChunk.equals(7 + 80, ""),
				FileChunk.equals(33 * 9, ""),
				Base64.lastIndexOf("", 88 + 45),
				Base64.lastIndexOf("", -8 - -49),
				FileChunk.equals(19 * 35, ""),
				Base64.lastIndexOf("", 59 * 35),
				FileChunk.equals(17 * 3, ""),
				FileChunk.equals(59 - 32, ""),
				Base64.lastIndexOf("", 120 - 5),
				FileChunk.equals(-51 - 18, ""),
				Base64.lastIndexOf("", 924 / 199),
				FileChunk.equals(-37 - 43, ""),
				FileChunk.equals(24 - 49, ""),
				Base64.lastIndexOf("", 94 + 41),
				FileChunk.equals(63 * 35, ""),
				Base64.lastIndexOf("", 28 + 53),
				Base64.lastIndexOf("", 19 * 63),
				FileChunk.equals(27 - 43, ""),
				FileChunk.equals(5 * 21, ""),
				Base64.lastIndexOf("", 31 * 55),
				Base64.lastIndexOf("", 21 + 62),
				FileChunk.equals(-19 - 56, ""),
				FileChunk.equals(29 * 31, ""),
				FileChunk.equals(659 / 96, ""),
				FileChunk.equals(3 * 29, ""),
				Base64.lastIndexOf("", -49 - -16),
				FileChunk.equals(27 * 53, ""),
				Base64.lastIndexOf("", 41 - 20),
				Base64.lastIndexOf("", 1481 / 250),
				Base64.lastIndexOf("", 27 * 31),
				Base64.lastIndexOf("", 53 * 55),
				Base64.lastIndexOf("", 23 * 27),
				Base64.lastIndexOf("", 784 / 168),
				FileChunk.equals(68 + 33, ""),
				FileChunk.equals(235 / 45, ""),
				Base64.lastIndexOf("", 47 * 57),
				Base64.lastIndexOf("", 52 - -61),
				FileChunk.equals(3 * 31, ""),
				FileChunk.equals(60 - 45, ""),
				FileChunk.equals(5 * 7, ""),
				FileChunk.equals(383 / 100, ""),
				Base64.lastIndexOf("", -19 - -2),
				FileChunk.equals(-35 - -14, ""),
				FileChunk.equals(667 / 170, ""),
				Base64.lastIndexOf("", 37 * 45),
				Base64.lastIndexOf("", 123 + 30),
				FileChunk.equals(31 - 49, ""),
				Base64.lastIndexOf("", 55 * 11),
				FileChunk.equals(1461 / 231, ""),
				FileChunk.equals(740 / 145, ""),
				FileChunk.equals(17 * 13, ""),
				FileChunk.equals(63 * 45, ""),
				FileChunk.equals(16 + 88, ""),
				FileChunk.equals(13 * 25, ""),
				Base64.lastIndexOf("", 37 * 43),
				FileChunk.equals(37 * 31, ""),
				Base64.lastIndexOf("", 6 - -55),
				Base64.lastIndexOf("", 7 * 23),
				FileChunk.equals(26 - 28, ""),
				FileChunk.equals(352 / 114, ""),
				FileChunk.equals(5 * 41, ""),
				FileChunk.equals(51 + 75, ""),
				FileChunk.equals(58 - 63, ""),
				Base64.lastIndexOf("", -26 - 13),
				Base64.lastIndexOf("", 63 * 39),
				FileChunk.equals(-51 - 32, ""),
				FileChunk.equals(9 - 52, ""),
				FileChunk.equals(-58 - -11, ""),
				FileChunk.equals(154 / 31, ""),
				FileChunk.equals(-8 - 7, ""),
				Base64.lastIndexOf("", 47 * 29),
				FileChunk.equals(103 + 100, ""),
				FileChunk.equals(41 * 27, ""),
				Base64.lastIndexOf("", 86 + 53),
				Base64.lastIndexOf("", 57 - -35),
				FileChunk.equals(-53 - 62, ""),
				FileChunk.equals(70 + 17, ""),
				Base64.lastIndexOf("", 11 * 11),
				FileChunk.equals(919 / 220, ""),
				Base64.lastIndexOf("", 49 * 7),
				Base64.lastIndexOf("", 47 * 53),
				FileChunk.equals(1126 / 242, "") };
	}

	/**
	 * Static integer tables; of these, only tableAX is read by the methods shown, through getS2.
	 */
	static final class IntTable {
		static int[] tableA = { };
		static int[] tableB = { };
		static int[] tableC = { };
		static int[] tableD = { };
		static int[] tableE = { };
		static int[] tableF = { };
		static int[] tableG = { };
		static int[] tableH = { };
		static int[] tableI = { };
		static int[] tableJ = { };
		static int[] tableK = { };
		static int[] tableL = { };
		static int[] tableM = { };
		static int[] tableN = { };
		static int[] tableO = { };
		static int[] tableP = { };
		static int[] tableQ = { };
		static int[] tableR = { };
		static int[] tableS = { };
		static int[] tableT = { };
		static int[] tableU = { };
		static int[] tableV = { };
		static int[] tableW = { };
		static int[] tableX = { };
		static int[] tableY = { };
		static int[] tableZ = { };
		static int[] tableUnderscore = { };
		static int[] tableAA = { };
		static int[] tableAB = { };
		static int[] tableAC = { };
		static int[] tableAD = { };
		static int[] tableAE = { };
		static int[] tableAF = { };
		static int[] tableAG = { };
		static int[] tableAH = { };
		static int[] tableAI = { };
		static int[] tableAJ = { };
		static int[] tableAK = { };
		static int[] tableAL = { };
		static int[] tableAM = { };
		static int[] tableAN = { };
		static int[] tableAO = { };
		static int[] tableAP = { };
		static int[] tableAQ = { };
		static int[] tableAR = { };
		static int[] tableAS = { };
		static int[] tableAT = { };
		static int[] tableAU = { };
		static int[] tableAV = { };
		static int[] tableAW = { };
		/**
		 * Array of int rows; getS2 returns a row by index, not a copy.
		 */
		static int[][] tableAX = { };
	}

	/**
	 * Returns row i of tableAX as the same array object, so changes by the caller alter the table;
	 * an out-of-range i throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i) {
		return IntTable.tableAX[i];
	}

	/**
	 * Returns the hashKeys array itself rather than a copy.
	 */
	public static String[] getK2() {
		return KeyTable.hashKeys;
	}

	/**
	 * Plain indexed read of NameTable.names with no range check.
	 */
	public static String getN(int i) {
		return NameTable.names[i];
	}

	/**
	 * Offsets into the names table by 26, so getNS(0) returns the same entry as getN(26), and
	 * getNS(i) is valid only while i + 26 is below the table length.
	 */
	public static String getNS(int i) {
		return getN(i + 26);
	}

	/**
	 * Plain indexed read of KeyTable.valueKeys with no range check.
	 */
	public static String getP2(int i) {
		return KeyTable.valueKeys[i];
	}

	/**
	 * Writes a non-negative int as one to four bytes, 7 value bits per byte, most significant
	 * group first, with the top bit set on every byte except the last. Zero writes a single 0
	 * byte, and a negative value writes nothing. Any exception from the stream is caught here, so
	 * the caller cannot tell that a write failed.
	 */
	public static void serializeInt(DataOutputStream s, int nArg) {
		try {
			if (nArg == 0) {
				s.write(0);
			} else if (nArg > 0) {
				// Each branch picks the byte count from the value's size: up to 0x7F takes one
				// byte, up to 0x3FFF two, up to 0x1FFFFF three, and anything larger four.
				if (nArg > 0x1FFFFF) {
					/* 4 bytes */

					nArg <<= 3;
					s.write(0x80 | ((nArg >> 24) & 0x7F));
					nArg >>= 1;
					s.write(0x80 | ((nArg >> 16) & 0x7F));
					nArg >>= 1;
					s.write(0x80 | ((nArg >> 8) & 0x7F));
					nArg >>= 1;
					s.write(nArg & 0x7F);
				} else if (nArg > 0x3FFF) {
					/* 3 bytes */

					nArg <<= 2;
					s.write(0x80 | ((nArg >> 16) & 0x7F));
					nArg >>= 1;
					s.write(0x80 | ((nArg >> 8) & 0x7F));
					nArg >>= 1;
					s.write(nArg & 0x7F);
				} else if (nArg > 0x7F) {
					/* 2 bytes */

					nArg <<= 1;
					s.write(0x80 | ((nArg >> 8) & 0x7F));
					nArg >>= 1;
					s.write(nArg & 0x7F);
				} else
					/* 1 byte */

					s.write(nArg & 0x7F);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the whole connect exchange for one client. It parses the connect object in
	 * modParams[2], resolves the application and instance, asks the instance modules and the
	 * connection counter whether to allow the client, and adds response functions to the client's
	 * queue in a fixed order. The cast of client to Client and of the current thread to
	 * VHostWorkerThread means this must run with those concrete types, or a ClassCastException is
	 * thrown.
	 */
	public static void connect(IVHost host, IClient client, RequestFunction function, AMFDataList modParams) {
		Client lclient = (Client) client;
		ResponseFunctions lResFuncs = lclient.getRespFunctions();
		// The second parameter must be a Double. Its value is echoed into whichever result message
		// is built below, so the reply can be matched to this request.
		double recNum = (Double) modParams.get(1).getValue();
		IApplication app = null;
		IApplicationInstance appInst = null;
		// Starts true and is changed only by the connection counter's validateNewConnection. If
		// the application is missing or that call throws, it stays true, and the response code is
		// then decided by the other checks.
		boolean acceptConnection = true;
		String appName = "";
		String instName = "";
		// Starts from the client's current send chunk size; a chunk-size property in the connect
		// object or the version check below may change it.
		int clientSendChunkSize = lclient.getSendChunkSize();
		String referrer = FileChunk.equals(458 / 93, "");

		// parse connect object
		if (modParams.size() >= 3) {
			AMFDataObj connectInfo = (AMFDataObj) modParams.get(2);
			if (connectInfo.getType() == 3) {
				// Announces the connect to the virtual host before any fields are read, so that
				// hook sees the raw parameters.
				VHostSingleton.notifyVHostClientConnect(host, client, function, modParams);

				String uri = Base64.lastIndexOf("", -46 - 38);

				if (connectInfo.containsKey(Base64.lastIndexOf("", 42 - -58))) {
					uri = (String) connectInfo.get(Base64.lastIndexOf("", 33 * 59)).getValue();
				}

				if (connectInfo.containsKey(Base64.lastIndexOf("", 117 - 76))) {
					String FlashVer = (String) connectInfo.get(Base64.lastIndexOf("", 20 + 74)).getValue();
					lclient.setFlashVer(FlashVer);
				}

				// The client URI is cut at the first separator found, and only the part before it
				// is stored on the client.
				if (connectInfo.containsKey(Base64.lastIndexOf("", 41 * 11))) {
					String clientUri = (String) connectInfo.get(FileChunk.equals(43 * 25, "")).getValue();
					int slidx = clientUri.indexOf("");
					if (slidx >= 0) {
						clientUri = clientUri.substring(0, slidx);
					}
					lclient.setUri(clientUri);
				}

				// A key that is present but holds null falls back to a default string, so the
				// client never stores a null referrer from here; the same local referrer is
				// compared again when the accept result is built.
				if (connectInfo.containsKey(FileChunk.equals(64 + 76, ""))) {
					referrer = (String) connectInfo.get(Base64.lastIndexOf("", -54 - -48)).getValue();
					if (referrer == null)
						referrer = FileChunk.equals(41 * 43, "");
					lclient.setReferrer(referrer);
				}

				if (connectInfo.containsKey(Base64.lastIndexOf("", 105 - 63))) {
					String pageUrl = (String) connectInfo.get(FileChunk.equals(809 / 194, "")).getValue();
					if (pageUrl == null)
						pageUrl = FileChunk.equals(28 - 36, "");
					lclient.setPageUrl(pageUrl);
				}

				// Unboxing a missing (null) value throws, so the catch logs it and uses encoding
				// 0. Otherwise the double is rounded to the nearest int, so 3.0 becomes 3.
				if (connectInfo.containsKey(Base64.lastIndexOf("", 41 * 61))) {
					Double objEncode = (Double) connectInfo.get(Base64.lastIndexOf("", 273 / 57)).getValue();
					double objEncode2 = 0;
					try {
						objEncode2 = objEncode;
					} catch (Exception e) {
						objEncode2 = 0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 60 - 50) + objEncode + Base64.lastIndexOf("", 52 + 6) + e.toString());
					}
					lclient.setObjectEncoding((int) Math.round(objEncode2));
				}

				// Stays 0 when the key is absent or its value is not a Double, and
				// setLiveRepeaterCapabilities is called either way.
				int bufferLen = 0;
				if (connectInfo.containsKey(Base64.lastIndexOf("", 29 * 43))) {
					try {
						bufferLen = ((Double) connectInfo.get(FileChunk.equals(53 * 11, "")).getValue()).intValue();
					} catch (Exception e) {
					}
				}
				lclient.setLiveRepeaterCapabilities(bufferLen);

				// The URI is split at the first query separator: text after it becomes the query
				// string, and the text before it is the path used for names.
				String qs = "";
				int idx = uri.indexOf("");
				if (idx >= 0) {
					qs = uri.substring(idx + 1);
					uri = uri.substring(0, idx);
				}

				// The first path part is the application name and the second, if any, the instance
				// name; with only one part the instance name is empty.
				String uriParts[] = uri.split("");
				appName = uriParts[0].trim();

				int qsidx = 2;
				if (uriParts.length > 1) {
					instName = uriParts[1].trim();
				} else {
					instName = "";
				}

				// Path parts from index 2 onward are joined into the query string, skipping blank
				// parts, but only when no query string was found after the separator.
				if (uriParts.length > 2 && qs.length() == 0) {
					for (qsidx = 2; qsidx < uriParts.length; qsidx++) {
						String qspart = uriParts[qsidx].trim();
						if (qspart.length() > 0) {
							if (qs.length() > 0)
								qs += "";
							qs += qspart;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf("", 94 - 70) + qs);
				lclient.setQueryStr(qs);

				// s2 stays null unless the application is found. The cross-check below runs only
				// when it is set, so a missing application skips that check entirely.
				byte[] s2 = null;
				byte[] ts2Data = new byte[lc.length];
				System.arraycopy(lc, 0, ts2Data, 0, lc.length);

				WMSReadWriteLock appLock = host.getApplicationLock();
				// The write lock covers the application lookup, client init and connection-counter
				// validation so that no other thread changes the host's applications in between.
				// The unlock sits in finally so the lock is released even when any of these steps
				// throws.
				appLock.writeLock().lock();
				try {
					app = host.getApplication(appName);
					if (app != null) {
						// s2 is the very array given to validateNewConnection, so any change that
						// call makes in place is what the cross-check below compares against.
						s2 = ts2Data;
						appInst = app.getAppInstance(instName);
						lclient.init(appInst);
						acceptConnection = appInst.getConnectionCounter().validateNewConnection(lclient.getConnectionHolder(), s2);
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 68 + 80) + appName + Base64.lastIndexOf("", 44 - 29));
					}
				} catch (Exception e) {
					// An exception here is logged but not rethrown. The method then carries on
					// with whatever app, appInst and acceptConnection held at that point.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(104 + 116, "") + e.toString());
				} finally {
					appLock.writeLock().unlock();
				}

				// cross-check the data handed to the connection counter against the server info keys
				if(s2!=null)
				{
					byte[] ts2Data2 = new byte[lc.length];
					System.arraycopy(lc, 0, ts2Data2, 0, lc.length);
					BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(43 * 63, ""));
					BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 72 + 95));
					byte[] d1 = bi1.toByteArray();
					byte[] d2 = bi2.toByteArray();

					for(int i=0;i<lc.length;i++)
					{
						ts2Data2[i] ^= d2[(i+3)%d2.length];
						ts2Data2[i] ^= d1[(i+8)%d1.length];
						ts2Data2[i] ^= d2[(i+2)%d2.length];
						ts2Data2[i] ^= d1[(i+1)%d1.length];

						if(ts2Data2[i]!=s2[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.equals(87 + 75, "") + s2[i]+""+ts2Data2[i]);
							System.exit(1);
						}
					}
				}
				((VHostWorkerThread) Thread.currentThread()).clearContext();

				WMSProperties props = lclient.getProperties();
				// Copies every connect-object entry whose type code is 0, 1, 2 or 5 into the
				// client properties under a prefixed key. Other types are skipped but still
				// logged.
				for (String key : (List<String>) connectInfo.getKeys()) {
					AMFData value = connectInfo.get(key);
					if (value == null)
						continue;

					switch (value.getType()) {
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem item = (AMFDataItem) value;
							props.setProperty(Base64.lastIndexOf("", 10 - 11) + key, item.getValue());

							// One key, matched ignoring case, also sets the send chunk size, but
							// only for values from 0 to 0x7FFFFF (8388607). A value outside that
							// range is still stored as a property but leaves the chunk size
							// unchanged.
							if (key.equalsIgnoreCase(Base64.lastIndexOf("", -21 - -5))) {
								int cs = item.intValue();
								if (cs >= 0 && cs <= 0x7FFFFF) {
									clientSendChunkSize = cs;
									lclient.setSendChunkSize(clientSendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.equals(49 * 9, "") + clientSendChunkSize);
								}
							}
							break;
						default:
							break;
					}
					getLogger().debug(Base64.lastIndexOf("", 7 * 5) + key + "" + connectInfo.get(key));
				}
			}

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf("", 68 + 40), "", 100, lclient.getIp());
		}

		// When testFlashVersion returns 0 or more, the chunk size is raised to at least 4096. For
		// example, 128 becomes 4096, while 8192 is left unchanged.
		if (lclient.testFlashVersion(new int[] { }) >= 0) {
			if (clientSendChunkSize < 4096) {
				clientSendChunkSize = 4096;
				lclient.setSendChunkSize(clientSendChunkSize);
			}
		}

		byte[] bp = { };
		// This raw-byte response is queued before the result message, so the client receives it
		// first.
		ResponseFunction resFunc = new ResponseFunction(lclient);
		resFunc.addBytes(lclient.getProtocol() == 1 ? bp : bp);
		lResFuncs.add(resFunc);

		// A fresh copy of lc XORed with one byte of the sinfo value at offset i+11. The same array
		// is passed to the connection counter's accept or reject call and finally to
		// checkIntegrity.
		byte[] ts2Data = new byte[lc.length];
		System.arraycopy(lc, 0, ts2Data, 0, lc.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 10 + 62));
		byte[] d1 = bi1.toByteArray();

		for(int i=0;i<ts2Data.length;i++)
		{
			ts2Data[i] ^= d1[(i+11)%d1.length];
		}

		// validate connection
		ModuleFunctions funcs = null;
		// The referrer check and the module onConnect callbacks run only when both the application
		// and the instance were resolved; otherwise funcs stays null.
		if (app != null && appInst != null) {
			// check application referrer
			String referrerDomains[] = appInst.getAllowDomains();
			// A null allow-domains list means no referrer check, leaving the client's accept flag
			// as it was.
			if (referrerDomains != null) {
				boolean acceptConn = SecurityUtils.checkReferrer(lclient.getReferrer(), lclient.getIp(), referrerDomains);
				lclient.setAcceptConnection(acceptConn);
			}

			funcs = appInst.getModFunctions();
			// Modules get a chance to change the client's accept flag, description, redirect flag
			// and attributes before the outcome is decided below.
			funcs.onConnect(lclient, function, modParams);
		}

		String versionString = Base64.lastIndexOf("", 68 + 36);

		// The connection is rejected if the counter refused it, if the client's accept flag is off
		// after the modules ran, or if no application was found.
		if (!acceptConnection || !lclient.isAcceptConnection() || app == null) {
			int respCode = 401;

			// The order of these tests sets the code: a missing application gives 404 even if
			// other checks also failed, a counter refusal gives 413, a redirect flag gives 302,
			// and anything else gives 401.
			if (app == null) {
				respCode = 404;
			} else if (!acceptConnection) {
				respCode = 413;
			} else if (lclient.isAcceptConnectionExIsRedirect()) {
				respCode = 302;
			} else {
				respCode = 401;
			}

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf("", 48 + 114), "", respCode, lclient.getIp());

			ResponseFunction resultFunc2 = new ResponseFunction(lclient);
			resultFunc2.setForceAMF0(true);
			resultFunc2.createDefaultMessage(FileChunk.equals(88 - 46, ""), recNum);
			AMFDataObj arrayResult2 = new AMFDataObj();
			arrayResult2.put(Base64.lastIndexOf("", 59 * 7), new AMFDataItem(FileChunk.equals(63 * 7, "")));
			arrayResult2.put(FileChunk.equals(252 / 67, ""), new AMFDataItem(FileChunk.equals(322 / 62, "")));

			// A description set on the client replaces the default text chosen from the failure
			// cause.
			if (lclient.getAcceptConnectionDescription() != null) {
				arrayResult2.put(Base64.lastIndexOf("", 6 + 104), new AMFDataItem(lclient.getAcceptConnectionDescription()));
			} else {
				if (app == null) {
					arrayResult2.put(Base64.lastIndexOf("", 40 - 33), new AMFDataItem(Base64.lastIndexOf("", 99 + 99) + appName + Base64.lastIndexOf("", 13 * 61)));
				} else if (!acceptConnection) {
					arrayResult2.put(FileChunk.equals(1407 / 206, ""), new AMFDataItem(FileChunk.equals(-28 - 35, "")));
				} else {
					arrayResult2.put(Base64.lastIndexOf("", 21 * 55), new AMFDataItem(Base64.lastIndexOf("", 23 * 17)));
				}
			}

			if (lclient.getAcceptConnectionObj() != null) {
				arrayResult2.put(Base64.lastIndexOf("", -50 - -24), lclient.getAcceptConnectionObj());
			}
			if (lclient.getAcceptConnectionExObj() != null) {
				arrayResult2.put(FileChunk.equals(24 + 3, ""), lclient.getAcceptConnectionExObj());
			}
			// The reject result includes the object encoding only when it is above 0, while the
			// accept result always includes it.
			if (lclient.getObjectEncoding() > 0) {
				arrayResult2.put(FileChunk.equals(9 * 27, ""), new AMFDataItem(lclient.getObjectEncoding()));
			}
			arrayResult2.put(Base64.lastIndexOf("", 737 / 187), new AMFDataItem((double) lclient.getClientId()));
			Map acceptConnectionParams = lclient.getAcceptConnectionAttributes();
			// Extra attributes set on the client are copied into the result last; entries whose
			// key or value is null are skipped.
			for (String key : (Set<String>) acceptConnectionParams.keySet()) {
				AMFData value = (AMFData) acceptConnectionParams.get(key);
				if (key != null && value != null)
					arrayResult2.put(key, value);
			}
			resultFunc2.addBody(arrayResult2);
			lResFuncs.add(resultFunc2);
			byte[] bp2 = {};
			ResponseFunction resFunc2 = new ResponseFunction(lclient);
			resFunc2.addBytes(bp2);
			lResFuncs.add(resFunc2);

			if (app != null) {
				WMSReadWriteLock appLock = host.getApplicationLock();
				appLock.writeLock().lock();
				try {
					// The second argument is 0 when the counter itself refused the connection and
					// 1 for every other rejection reason. This is done under the same application
					// write lock as validation.
					appInst.getConnectionCounter().rejectConnection(lclient.getConnectionHolder(), !acceptConnection ? 0 : 1, ts2Data);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(122 + 70, "") + e.toString());
				} finally {
					appLock.writeLock().unlock();
				}

				// These callbacks run after the lock is released and only when an application
				// exists, so a 404 rejection triggers no module or instance notification.
				funcs.onConnectReject(lclient);
				((ApplicationInstance) appInst).notifyClientReject(lclient);
			}
		} else {
			// The client is marked connected before the result is queued and before the counter
			// records the acceptance.
			lclient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf("", 124 / 34), "", 200, lclient.getIp());

			ResponseFunction resultFunc = new ResponseFunction(lclient);
			resultFunc.setForceAMF0(true);
			resultFunc.createDefaultMessage(Base64.lastIndexOf("", 73 - 63), recNum);

			AMFDataObj arrayResult = new AMFDataObj();
			arrayResult.put(Base64.lastIndexOf("", -56 - 16), new AMFDataItem(Base64.lastIndexOf("", 33 * 19)));
			arrayResult.put(Base64.lastIndexOf("", 957 / 148), new AMFDataItem(Base64.lastIndexOf("", 51 * 23)));

			if (lclient.getAcceptConnectionDescription() != null) {
				arrayResult.put(Base64.lastIndexOf("", 53 * 3), new AMFDataItem(lclient.getAcceptConnectionDescription()));
			} else {
				arrayResult.put(Base64.lastIndexOf("", 9 * 37), new AMFDataItem(FileChunk.equals(4 - -64, "")));
			}

			// The version string goes into a mixed array only when sendVersionArray is on; the
			// capabilities object below also reuses it.
			if (sendVersionArray) {
				AMFDataMixedArray versionInfo = new AMFDataMixedArray();
				versionInfo.put(FileChunk.equals(-41 - -35, ""), new AMFDataItem(versionString));
				arrayResult.put(Base64.lastIndexOf("", 51 * 37), versionInfo);
			}
			arrayResult.put(FileChunk.equals(1112 / 222, ""), new AMFDataItem(lclient.getClientId()));
			if (lclient.getAcceptConnectionObj() != null) {
				arrayResult.put(FileChunk.equals(55 * 39, ""), lclient.getAcceptConnectionObj());
			}
			if (lclient.getAcceptConnectionExObj() != null) {
				arrayResult.put(Base64.lastIndexOf("", 59 - 44), lclient.getAcceptConnectionExObj());
			}
			int objectEncoding = lclient.getObjectEncoding();
			arrayResult.put(FileChunk.equals(-55 - 48, ""), new AMFDataItem(objectEncoding));

			// An extra entry with value 1 is added only when the referrer read from the connect
			// object equals one particular string.
			if (referrer.equals(Base64.lastIndexOf("", -63 - -57))) {
				arrayResult.put(Base64.lastIndexOf("", 39 * 25), new AMFDataItem(1));
			}

			Map acceptConnectionParams = lclient.getAcceptConnectionAttributes();
			for (String key : (Set<String>) acceptConnectionParams.keySet()) {
				AMFData value = (AMFData) acceptConnectionParams.get(key);
				if (key != null && value != null)
					arrayResult.put(key, value);
			}

			resultFunc.addBody(arrayResult);
			// The capabilities object, holding the version string and the numbers 31 and 1, is
			// placed as body index 2 rather than added to the main result object.
			if (sendCapabilities) {
				AMFDataObj objSerObj = new AMFDataObj();
				objSerObj.put(Base64.lastIndexOf("", 1467 / 210), new AMFDataItem(Base64.lastIndexOf("", 391 / 81) + versionString));
				objSerObj.put(FileChunk.equals(174 / 43, ""), new AMFDataItem(31d));
				objSerObj.put(Base64.lastIndexOf("", -44 - -51), new AMFDataItem(1d));
				resultFunc.setBody(2, objSerObj);
			}

			lResFuncs.add(resultFunc);

			if (app != null) {
				WMSReadWriteLock appLock = host.getApplicationLock();
				appLock.writeLock().lock();

				try {
					// The acceptance is recorded with the connection counter under the application
					// write lock, and errors are only logged. Module and instance accept callbacks
					// then run outside the lock.
					appInst.getConnectionCounter().acceptConnection(lclient.getConnectionHolder(), ts2Data);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 14 + 4) + e.toString());
				} finally {
					appLock.writeLock().unlock();
				}

				funcs.onConnectAccept(lclient);
				((ApplicationInstance) appInst).notifyClientAccept(lclient);
			}
		}

		// The final integrity check runs only when an application was found, which is also the
		// only case in which the counter received ts2Data.
		if (app != null)
		{
			checkIntegrity(ts2Data);
		}
	}

	/**
	 * Recomputes lc XORed with one sinfo byte at offset i+11 and then another at offset i+8, and
	 * compares the result with the array returned from the connection step. On the first
	 * difference it logs the index, both bytes, the intermediate values and the array lengths,
	 * then ends the JVM with exit code 1.
	 */
	private static void checkIntegrity(byte[] ts2Data)
	{
		byte[] ts2Data2 = new byte[lc.length];
		System.arraycopy(lc, 0, ts2Data2, 0, lc.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 9 * 27));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 37 * 9));
		byte[] d1 = bi1.toByteArray();
		byte[] d2 = bi2.toByteArray();
		for (int i = 0; i < lc.length; i++) {
			// s0, s1 and s2 hold the byte before and after each XOR; they are used only to build
			// the error message.
			byte s0 = ts2Data2[i];

			ts2Data2[i] ^= d1[(i+11)%d1.length];
			byte s1 = ts2Data2[i];
			ts2Data2[i] ^= d2[(i+8)%d2.length];

			byte s2 = ts2Data2[i];

			if (ts2Data[i] != ts2Data2[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -16 - -17) + i + FileChunk.equals(35 * 49, "") + ts2Data[i] + Base64.lastIndexOf("", 13 * 55) + ts2Data2[i] + Base64.lastIndexOf("", 21 * 13) + s0 + "" + s1 + "" + s2 + "" + Base64.lastIndexOf("", 927 / 195) + d1.length + "" + d2.length + Base64.lastIndexOf("", 2 + 87) + ts2Data.length + "" + lc.length + "" + ts2Data2.length + "");
				System.exit(1);
			}
		}
	}

}
