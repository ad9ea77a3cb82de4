package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.ralvovan.fingerprint.TCFP;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HIDComm extends IComm{
	private static final String TAG = HIDComm.class.getSimpleName();

	private UsbDeviceConnection mConn;
	private UsbEndpoint mInEndpoint;
	private UsbEndpoint mOutEndpoint;

	private byte[] bSendBuf = null;
	private int nSendDatLen = 0;
	private byte[] bRecvBuf = null;
	private int nRecvDatLen = 0;
	private static final int RECV_SIZE = 64;
	private byte[] bImg;
	private byte[] bImgHead;
	private int mImgSize, mWidth, mHeight, mDPI;
	private int nTimeoutDoFeature = 18000;
	private int nTimeoutDoComm = 5000;
	private int nTimeoutDoTemplt = 32000;
	private int mWriteTimeout = 4000;
	private boolean isInitOk = false;
	private MsgCallback mCallback;
	private int mQtyScore;

	/**
	 * Both 1024-byte buffers are allocated once and reused for every exchange, so any reply data
	 * read from bRecvBuf is only valid until the next command overwrites it.
	 */
	public HIDComm(UsbDeviceConnection conn, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
		this.mConn = conn;
		this.mInEndpoint = inEndpoint;
		this.mOutEndpoint = outEndpoint;
		bSendBuf = new byte[1024];
		bRecvBuf = new byte[1024];
	}
	
	public int getRecvDatLen(){
		return nRecvDatLen;
	}
	
	public byte[] getbRecvBuf() {
		return bRecvBuf;
	}
	
	public boolean isInitOk(){
		return isInitOk;
	}
	
	public void setInitOk(boolean isInitOk){
		this.isInitOk = isInitOk;
	}

	@Override
	public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen){
		return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
	}
	
	/**
	 * A single bulk transfer that always fills pbReadOutBuf from index 0 and returns the byte
	 * count, or a negative value on error or timeout.
	 */
	private int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen, int timeout){
		return mConn.bulkTransfer(mInEndpoint, pbReadOutBuf, nWantReadLen, timeout);
	}
	
	@Override
	public int write(byte[] data) { 
		// The whole array goes out in one bulk transfer with a 4000 ms timeout; callers treat a
		// negative result as a transport failure.
		return mConn.bulkTransfer(mOutEndpoint, data, data.length, mWriteTimeout);
	}
	
	@Override
	public boolean isCancel(){  
		return nCancelFlag == 1;
	}
	
	public void setCancel() {
		nCancelFlag = 1;
	}
	
	/**
	 * Each command is a 64-byte frame from getSendBytes with the code in byte 2. Pending input is
	 * drained first with a short read, so the reply read next belongs to this command.
	 */
	private int doCommand(int cmd) {
		int nRet = 0;
		byte[] bytes = getSendBytes();
		bytes[2] = (byte) cmd;
		readClear();
		nRet = write(bytes);
		HexOut(TAG, bytes, 0, bytes.length);
		Logs.i(TAG, "nRet:"+nRet);
		return nRet;
	}

	/**
	 * nRecvDatLen is the requested length on entry and the received count on exit, so callers must
	 * set it, usually to RECV_SIZE, before each call. Any negative transfer result becomes -15.
	 */
	public int recvCmd() {
		int nRet = read(bRecvBuf, 0, nRecvDatLen);
		Logs.i(TAG, "read1 ret:"+nRet);
		if(nRet < 0){
			return -15;
		}
		nRecvDatLen = nRet;
		HexOut(TAG, bRecvBuf, 0, nRecvDatLen); 
		return nRet;
	}
	
	/**
	 * Fields are taken from the 64-byte reply: the 28 bytes from offset 20 are kept as the image
	 * header, and width, height, DPI and image size sit inside that span. A size outside 0..100000
	 * or a negative dimension yields -2; otherwise the result is the received byte count.
	 */
	private int spCmdDevFpHDR() {
		int nRet = 0;
		nRecvDatLen = RECV_SIZE;
		nRet = doCommand(0x00);
		nRet = recvCmd();
		if(nRet<0){
			return -15;
		}
		bImgHead = new byte[28];
		byte[] bSize = new byte[4];
		byte[] bWidth = new byte[2];
		byte[] bHeight = new byte[2];
		byte[] bDPI = new byte[2];
		System.arraycopy(bRecvBuf, 20, bImgHead, 0, 28);
		System.arraycopy(bRecvBuf, 26, bWidth, 0, 2);
		System.arraycopy(bRecvBuf, 28, bHeight, 0, 2);
		System.arraycopy(bRecvBuf, 30, bDPI, 0, 2);
		System.arraycopy(bRecvBuf, 40, bSize, 0, 4);
		mImgSize = FpCoder.fourByteToInt(bSize);
		mWidth = FpCoder.twoByteToInt(bWidth);
		mHeight = FpCoder.twoByteToInt(bHeight);
		mDPI = FpCoder.twoByteToInt(bDPI);
		Logs.i(TAG, "size:"+mImgSize+" DPI:"+mDPI+" width:"+mWidth+" height:"+mHeight);
		if(mImgSize < 0 || mImgSize > 100000 || mWidth < 0 || mHeight < 0){
			nRet = -2;
		}
		return nRet;
	}
	
	/**
	 * The check is a full header request, so it also refreshes mImgSize, mWidth, mHeight and mDPI
	 * as a side effect.
	 */
	public boolean isConnected() {
		int nRet = spCmdDevFpHDR();
		return nRet >= 0;
	}

	/**
	 * The header is fetched first so the image buffer can be sized from mImgSize; it is only
	 * reallocated when the size changes.
	 */
	private int spCmdDevImg() {
		int nRet = 0;
		nRet = spCmdDevFpHDR();
		if(nRet<0){
			return -15;
		}
		int index = 0;
		int readSize = 0;
		if(bImg == null || bImg.length != mImgSize){
			bImg = new byte[mImgSize];
		}
		nRecvDatLen = mImgSize;
		long time1 = System.currentTimeMillis();
		nRet = doCommand(0x01);
		int readImgSize = 16*1024;
		byte[] bTempImg = new byte[readImgSize];
		// Example with a header size of 30400: the first 16384-byte read copies 16320 bytes after
		// its 64-byte prefix; the 14080 left is under 16 KB, so the next read asks for
		// ceil(14080/64)*64 = 14080 bytes, readSize reaches 30400 and the loop ends.
		while((nRet = read(bTempImg, 0, readImgSize)) > 0){
			// remain clips the copy so a final chunk longer than the space left cannot overrun
			// bImg.
			int remain = readSize + nRet> mImgSize ? (mImgSize - readSize) : nRet;
			Logs.d(TAG,"remain:"+remain);
			if(index == 0){//第一次需要减去64个字节
				System.arraycopy(bTempImg, 64, bImg, readSize, remain-64);
				readSize += (nRet - 64);
			}else{
				System.arraycopy(bTempImg, 0, bImg, readSize, remain);
				readSize += nRet;
			}
			index++;
			if(mImgSize - readSize< 16*1024){
				readImgSize = (int) (Math.ceil((double)(mImgSize - readSize)/64)*64);
				nRecvDatLen = mImgSize - readSize;
			}
			if(readSize >= mImgSize){
				break;
			}
		}
		Logs.i(TAG, "nRet:"+nRet);
		if(nRet < 0){
			return -15;
		}
		//152x200图像转换为256x360的GA格式
		if(mWidth == 152 && mHeight == 200 && FpConfig.getFeatureType() == 5){
			byte[] gaRaw = new byte[256*360];
			FpImage.doFpc2Ga(bImg, gaRaw);
			bImg = gaRaw;
			mWidth = 256;
			mHeight = 360;
			mDPI = 500;
		}
		Logs.e(TAG, "获取图像总Time:"+(System.currentTimeMillis()-time1)+"ms");
		// After the loop nRecvDatLen holds the bytes actually received, not the requested size.
		nRecvDatLen = readSize;
		int[] imageAttr= new int[3];
		imageAttr[0] = mWidth;
		imageAttr[1] = mHeight;
		imageAttr[2] = mDPI;
		FpImage.setImageAttr(imageAttr);
		int score = 0;
		// When the view feature or type 16 is selected, the quality scorer gets the 28-byte header
		// followed by the pixels; otherwise it gets the bare pixels.
		if(FpConfig.isViewFeature() || FpConfig.getFeatureType() == 16){
			byte[] imgAndHead = new byte[28+bImg.length];
			System.arraycopy(bImgHead, 0, imgAndHead, 0, 28);
			System.arraycopy(bImg, 0, imgAndHead, 28, bImg.length);
			score = TCFP.TCFP_GetQualityScore(imgAndHead, imgAndHead.length, imageAttr);
		}else{
			score = TCFP.TCFP_GetQualityScore(bImg, bImg.length, imageAttr);
		}
		Logs.i(TAG, "ImageSize:"+bImg.length+" score:"+score);
		mQtyScore = score;
		// A score below the configured minimum rejects the image. With the international feature
		// (and none of these settings) a score of 4 or more rejects it instead. Any -5 here is
		// retried by the capture loops.
		if(FpConfig.isViewFeature() || FpConfig.getFeatureType() == 5
				||FpConfig.getFeatureType() == 16){
			if(score < FpConfig.getQualityScore()){
				nRet = -5;
			}
		}else if(FpConfig.isInternationalFeature()){
			if(score >= 4){
				nRet = -5;
			}
		}else if(score < FpConfig.getQualityScore()){
			nRet = -5;
		}
		return nRet;
	}
	
	/**
	 * Bytes 12, 13 and 14 of the reply are logged as three sensor statistics; only the third gates
	 * the result, and a value under 124 makes it -5.
	 */
	private int spCmdPres(){
		int nRet = 0;
		nRecvDatLen = RECV_SIZE;
		nRet = doCommand(0x02);
		if(nRet < 0){
			return -15;
		}
		nRet = recvCmd();
		HexOut(TAG, bRecvBuf, 0, RECV_SIZE);
		Logs.i(TAG, "nRet:"+nRet+" bRecvBuf[13]==0 "+(bRecvBuf[13]<10)+" bRecvBuf[13]="+bRecvBuf[13]);
		int var = bRecvBuf[12]&0xff;
		int pres = bRecvBuf[13]&0xff;
		int graylevel = bRecvBuf[14]&0xff;
		
		Logs.d(TAG, "方差："+var+" 面积率："+pres+" 平均灰度："+graylevel);
		if(nRet >= 0 && graylevel < 124){
			nRet = -5;
		}
		return nRet;
	}
	
	
	/**
	 * val is not used; the command frame is the same for every call.
	 */
	private int spCmdHint(int val){
		int nRet = 0;
		nRecvDatLen = RECV_SIZE;
		nRet = doCommand(0x03);
		if(nRet < 0){
			return -15;
		}
		nRet = recvCmd();
		return nRet;
	}
	
	/**
	 * The same command code is sent as in spCmdDevFpHDR, but the raw reply is left in bRecvBuf for
	 * getDevInfo to parse.
	 */
	private int spCmdDevInfo(){
		int nRet = 0;
		nRecvDatLen = RECV_SIZE;
		nRet = doCommand(0x00);
		if(nRet < 0){
			return -15;
		}
		nRet = recvCmd();
		return nRet;
	}
	
	private int spCmdDevSn(){
		int nRet = 0;
		nRecvDatLen = RECV_SIZE;
		nRet = doCommand(0x05);
		if(nRet < 0){
			return -15;
		}
		nRet = recvCmd();
		return nRet;
	}
	
	/**
	 * The 200 ms timeout keeps this drain short when nothing is pending; its result is ignored by
	 * doCommand.
	 */
	private int readClear() {
		byte[] bytes = new byte[256];
		return read(bytes, 0, 256, 200);
	}
	
	/**
	 * Only bytes 0 and 1 are preset; everything after byte 2 stays zero.
	 */
	private byte[] getSendBytes(){
		byte[] bytes = new byte[RECV_SIZE];
		bytes[0] = 0x21;
		bytes[1] = 0x00;
		return bytes;
	}
	
	private void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
		Logs.HexOut(tag, bOut, nOffSet, nLen);
	}
	
	public FingerResult tcHint() {
		 spCmdHint(0);
		 return null;
	}
	
	/**
	 * The info string is built from reply bytes starting at offset 12. For example, version bytes
	 * 1,0,2,3 give "v1023-", the next four bytes give a date with the last three padded to two
	 * digits, then come two 2-byte ASCII codes, a sensor number and "w…h…" dimensions.
	 */
	public FingerResult getDevInfo() {
		Logs.i(TAG, "getDevInfo...");
		FingerResult result =new FingerResult(0);
		int nRet = 0;
		StringBuffer info = new StringBuffer();
		nRet = spCmdDevInfo();
		if (nRet < 0) {
			return result.setStatus(-15);
    	}
		byte[] bInfo = new byte[nRecvDatLen];
		System.arraycopy(bRecvBuf, 12, bInfo, 0, nRecvDatLen);
		info.append("v"+bInfo[0]+bInfo[1]+bInfo[2]+bInfo[3]+"-");
		String date = bInfo[4]+""+intFormateTwoStr(bInfo[5])+""+intFormateTwoStr(bInfo[6])+""+intFormateTwoStr(bInfo[7]);
		info.append(date+"-");
		byte[] bTypeId = new byte[2];
		System.arraycopy(bInfo, 8, bTypeId, 0, bTypeId.length);
		info.append(new String(bTypeId)+"-");
		byte[] bTypeVid = new byte[2];
		System.arraycopy(bInfo, 10, bTypeVid, 0, bTypeVid.length);
		info.append(new String(bTypeVid)+"-");
		byte[] bTypeSensor = new byte[2];
		System.arraycopy(bInfo, 12, bTypeSensor, 0, bTypeSensor.length);
		info.append(FpCoder.twoByteToInt(bTypeSensor)+"-");
		byte[] bTypeW = new byte[2];
		System.arraycopy(bInfo, 14, bTypeW, 0, bTypeW.length);
		info.append("w"+FpCoder.twoByteToInt(bTypeW)+".");
		byte[] bTypeH = new byte[2];
		System.arraycopy(bInfo, 16, bTypeH, 0, bTypeH.length);
		info.append("h"+FpCoder.twoByteToInt(bTypeH));
		result.setStatus(nRet);
		result.setResult(info.toString());
		return result;
	}
	
	/**
	 * Pads single-digit values, so 5 becomes "05" while 12 stays "12".
	 */
	private String intFormateTwoStr(int num){
		return num<10 ? "0"+num : num+"";
	}

	/**
	 * String.trim strips the trailing zero bytes left in the oversized bSn array, along with any
	 * surrounding spaces.
	 */
	public FingerResult getDevSn() {
		Logs.i(TAG, "getDevSn...");
		FingerResult result =new FingerResult(0);
		int nRet = 0;
		String sSn = "";
		nRet = spCmdDevSn();
		if (nRet < 0) {
			return result.setStatus(-15);
    	}
		byte[] bSn = new byte[nRecvDatLen];
		System.arraycopy(bRecvBuf, 12, bSn, 0, nRecvDatLen-12);
		sSn = new String(bSn);
		result.setStatus(nRet);
		result.setResult(sSn.trim());
		return result;
	}

	/**
	 * isFuncTimeout is called with the timeout before the loop, with it again on a hard failure,
	 * and with 0 on success. Low-quality captures (-5) are retried until a timeout (-13) or
	 * cancellation (-17); any other failure returns -15.
	 */
	public int devGetImg(int nTimeout) {
		Logs.d(TAG, "devGetImg Enter.");
		isFuncTimeout(nTimeout);
		int nRet = 0;
		boolean isTimeout = false;
		while(!(isTimeout = isFuncTimeout())){
			// The cancel flag is cleared here so the next operation starts uncancelled.
			if(nCancelFlag == 1){
				nCancelFlag = 0;
				return -17;
			}
			if(isFuncTimeout()){
				return -13;
			}
			nRet = spCmdDevImg();
			if (nRet < 0) {
				if(nRet == -5){
					continue;
				}else{
					isFuncTimeout(nTimeout);
					return -15;
		    	}
			} else {
				Logs.i(TAG, "devGetImg:"+nRet);
				break;
			}
		}
		if(isTimeout){
			return -13;
		}
		isFuncTimeout(0);
		return nRet;
	}
	
	/**
	 * Runs a full image capture with its quality check, so a result of -5 also covers an image
	 * that was too poor.
	 */
	public int tcIsPressed(){
		return	spCmdDevImg();
	}

	/**
	 * Needs isInitOk; on success the raw pixels, after any conversion in spCmdDevImg, are encoded
	 * as a BMP with the current width, height and DPI.
	 */
	public FingerResult tcGetImg(int nTimeout) {
		Logs.d(TAG, "tcGetImg Enter.");
		FingerResult result = new FingerResult();
		if(!isInitOk){
			return result.setStatus(-19);
		}
		int nRet = 0;
		nRet = devGetImg(nTimeout);
		if (nRet < 0) {
			return result.setStatus(nRet);
    	}
		Logs.i(TAG, "tcGetImg:"+nRet);
		
		/*****bmp编码*****/
		FpImage fpImage = new FpImage();
		fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
		result.setImgBytes(fpImage.getBmpImgBuf());
		
		result.setStatus(nRet);
		return result;
	}

	public FingerResult tcGetFeature(int nTimeout) {
		Logs.d(TAG, "tcGetFeature Enter.");
		FingerResult result = new FingerResult();
		isFuncTimeout(nTimeout);
		if(!isInitOk){
			return result.setStatus(-19);
		}
		int nRet = 0;
		int[] imageAttr = new int[3];
		imageAttr[0] = mWidth;
		imageAttr[1] = mHeight;
		imageAttr[2] = mDPI;
		// A capture that passes but yields no feature goes round the loop again rather than
		// failing; only a transport error ends the loop early, with -15.
		while(!isFuncTimeout()){
			if(isCancel()){
				nCancelFlag = 0;
				return new FingerResult(-17);
			}
			nRet = spCmdDevImg();
			if (nRet == -5) {
				continue;
			}else if(nRet < 0){
				return new FingerResult(-15);
			}else{
				result = getFeature();
				if(result.getStatus() >= 0){
					spCmdHint(0);
					return result;
				}
			}
		}
		return new FingerResult(-13);
	}


	/**
	 * Three accepted samples are collected. After each one, the loop sends -11 and keeps capturing
	 * until a capture is rejected with -5, so the next sample needs a fresh image. The timeout is
	 * measured in wall-clock milliseconds from entry.
	 */
	public FingerResult tcEnroll(int timeout, MsgCallback msgCallback) {
		mCallback = msgCallback;
		long beginTime = System.currentTimeMillis();
		FingerResult result = null;
		FingerResult result1 = null, result2 = null, result3 = null;
		if(!isInitOk){
			return new FingerResult().setStatus(-19);
		}
		int nRet = -5;
		int n = 0;
		int checkRet = 0;
		while(System.currentTimeMillis()-beginTime <= timeout){
			if(isCancel()){
				nCancelFlag = 0;
				return new FingerResult(-17);
			}
			// checkRet stays nonzero after a failed image check, so the next pass captures again
			// without sending message 1 a second time.
			if(nRet == -5 || checkRet != 0){
				if(checkRet == 0){
					sendMsg(1, null);
				}
			}else{
				sendMsg(-11, null);
				nRet = spCmdDevImg();
				continue;
			}
			nRet = spCmdDevImg();
			if (nRet == -5) {
				checkRet = 0;
				continue;
			}else if(nRet < 0){
				return new FingerResult(-15);
			}else{
				// A nonzero result from the optional image check is passed to the callback as the
				// message code, and the sample is not counted.
				if(FpConfig.isCheckFingerQty()){
					checkRet = FpCoder.CuiMinCheckImage(bImg, mWidth, mHeight, mDPI);
					if(checkRet != 0){
						sendMsg(checkRet, null);
						continue;
					}
				}
				result = getFeature();
				if(result.getStatus() >= 0){
					spCmdHint(0);
					if(n == 0){
						result1 = result;
					}else if(n == 1){
						result2 = result;
					}else if(n == 2){
						result3 = result;
					}
					n++;
					sendMsg(4, result);
					// This extra capture right after a sample sets nRet; unless it returns -5, the
					// next pass goes into the -11 waiting branch.
					nRet = spCmdDevImg();
				}else{
					if(result.getStatus() == -17){
						return new FingerResult(-17);
					}else if(result.getStatus() == -15){
						Logs.e(TAG,"nRet:"+result.getStatus());
						return new FingerResult(-15);
					}else if(result.getStatus() == -13 || result.getStatus() == -5){
						nRet = -5;
						continue;
					}else{
						return new FingerResult(result.getStatus());
					}
				}
				// Feature type 5 picks the best of the three samples; other types merge all three
				// into one template of at most 512 bytes, and a negative merge result becomes -6.
				if(n > 2){
					if(FpConfig.getFeatureType() == 5){
						return getFeatureTempletExtract(result1, result2, result3);
					}
					byte[] bFeaTemplt = new byte[512];
					byte[] f1 = result1.getTemplate();
					byte[] f2 = result2.getTemplate();
					byte[] f3 = result3.getTemplate();
					int nReturn = TCFP.TCFP_FeatureTempletExtract(f1, f2, f3, bFeaTemplt);
					Logs.i(TAG, "合成模板："+nReturn);
					if(nReturn < 0){
						return new FingerResult(-6);
					}
					byte[] template = new byte[nReturn];
					System.arraycopy(bFeaTemplt, 0, template, 0, nReturn);
					result.setTemplate(template);
					return result;
				}
			}
		}
		return new FingerResult(-13);
	}
	
	private void sendMsg(int code, FingerResult img){
		if(mCallback != null){
			mCallback.call(code, img);
		}
	}
	
	/**
	 * 提取特征
	 */
	private FingerResult getFeature(){
		Logs.d(TAG, "getFeature...");
		FingerResult result = new FingerResult();
		int nRet = 0;
		result.setStatus(nRet);
		int[] imageAttr= new int[3];
		imageAttr[0] = mWidth;
		imageAttr[1] = mHeight;
		imageAttr[2] = mDPI;
		byte[] bFeature = new byte[512];
		if(FpConfig.isViewFeature()){
			byte[] imgAndHead = new byte[28+bImg.length];
			System.arraycopy(bImgHead, 0, imgAndHead, 0, 28);
			System.arraycopy(bImg, 0, imgAndHead, 28, bImg.length);
			nRet = TCFP.TCFP_FeatureExtract(bFeature, imgAndHead, imgAndHead.length, imageAttr);
		}else if(FpConfig.getFeatureType() == 16){
			int position = mWidth == 152 ? 0 : 1;
			byte[] tcsyImg = new byte[280*280];
			nRet = TCFP.TCFP_TransImg(bImg, bImg.length, tcsyImg, position);
			Logs.i(TAG, "TCFP_TransImg:"+nRet);
			imageAttr[0] = 280;
			imageAttr[1] = 280;
			imageAttr[2] = 500;
			nRet = TCFP.TCFP_FeatureExtract(bFeature, tcsyImg, tcsyImg.length, imageAttr);
			Logs.i(TAG, "TCFP_FeatureExtract:"+nRet);
			bImg = tcsyImg;
			mWidth = 280;
			mHeight = 280;
		}else{
			nRet = TCFP.TCFP_FeatureExtract(bFeature, bImg, bImg.length, imageAttr);
		}
		Logs.i(TAG, "feature length:"+nRet);
		// A failed extraction is reported as -5, which the capture loops treat as "try another
		// image".
		if(nRet < 0){
			Logs.i(TAG, "TCFP_FeatureExtract = "+nRet);
			return result.setStatus(-5);
		}
		// Only the first nRet bytes of the 512-byte buffer are kept as the template.
		byte[] feature = new byte[nRet];
		System.arraycopy(bFeature, 0, feature, 0, feature.length);
		result.setTemplate(feature);
		
		FpImage fpImage = new FpImage();
		result.setRawBytes(bImg);
		fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
		result.setImgBytes(fpImage.getBmpImgBuf());
		return result.setQtyScore(mQtyScore);
	}
	
	/**
	 * Each pair of samples must match at or above the configured score, or the result is -6. Each
	 * sample's score is the sum of its two pair scores, e.g. pair scores 60, 70, 80 give 130, 140
	 * and 150, but the one returned is the sample with the highest quality score, found by sorting
	 * in descending order.
	 */
	public FingerResult getFeatureTempletExtract(FingerResult result1, FingerResult result2, FingerResult result3){
		Logs.i(TAG, "getMatchScore = "+FpConfig.getMatchScore());
		byte[] bFea10r = result1.getTemplate();
		byte[] bFea11r = result2.getTemplate();
		byte[] bFea12r = result3.getTemplate();
		int nSFea10rFea11r = TCFP.TCFP_FeatureMatch(bFea10r, bFea10r.length, bFea11r, bFea11r.length);
		if(nSFea10rFea11r < FpConfig.getMatchScore()){
			Logs.e(TAG, "score1 = "+nSFea10rFea11r);
			return new FingerResult(-6);
		}
		int nSFea10rFea12r = TCFP.TCFP_FeatureMatch(bFea10r, bFea10r.length, bFea12r, bFea12r.length);
		if(nSFea10rFea12r < FpConfig.getMatchScore()){
			Logs.e(TAG, "score2 = "+nSFea10rFea12r);
			return new FingerResult(-6);
		}
		int nSFea11rFea12r = TCFP.TCFP_FeatureMatch(bFea11r, bFea11r.length, bFea12r, bFea12r.length);
		if(nSFea11rFea12r < FpConfig.getMatchScore()){
			Logs.e(TAG, "score3 = "+nSFea11rFea12r);
			return new FingerResult(-6);
		}
		result1.setScore(nSFea10rFea11r+nSFea10rFea12r);
		result2.setScore(nSFea10rFea11r+nSFea11rFea12r);
		result3.setScore(nSFea10rFea12r+nSFea11rFea12r);
		List<FingerResult> list = new ArrayList<>();
    	list.add(result1);
    	list.add(result2);
    	list.add(result3);
    	Collections.sort(list, new Comparator<FingerResult>() {
			@Override
			public int compare(FingerResult o1, FingerResult o2) {
				//只需要质量分比较高的模板
				return o2.getQtyScore() - o1.getQtyScore();
			}
		});
    	for(FingerResult result : list){
    		Logs.i(TAG, "score = "+result.getScore()+", qtyScore = "+result.getQtyScore());
    	}
		return  list.get(0);
	}

}
