/*
 * Classifies 16-bit PCM recordings as usable speech or as one of several failure kinds, and trims
 * silence from them. Byte input is decoded little-endian into samples, and VoiceSegmenter then
 * locates the voiced segments. A recording with no segment longer than 1600 samples is rejected as
 * noise; any other recording is scored by QualityChecker, and mapResultCode turns its raw code
 * into a 2xx result. Trimming and silence checks pass the samples straight to VoiceSegmenter, and
 * every member is static with no state of its own.
 */
package app.audio.util;

import java.util.List;

/**
 * 语音检测器（VAD，Voice Activity Detection）。
 */
public abstract class VoiceDetector {

    /**
     * 检测是否为合格的语音数据（返回码）：
     * 200-充足的清晰人声；
     * 201-纯杂音；
     * 203-前段杂音；
     * 204-后端杂音；
     * 205-不足的清晰人声；
     * 206-非人声，高音能量；
     * 208-录音断零；
     * 有人声但是杂音过大（209）时也返回200。
     *
     * @param data 输入的16位小端PCM数据
     * @return 语音检测结果返回码
     */
    public static int checkVoice(byte[] data) {
        // 209 is the only code remapped here; checkVoiceRaw runs the same check without this step.
        int checkResult = checkWithRules(bytesToShorts(data));
        if(checkResult == 209) return 200;
        else return checkResult;
    }
    // 返回原始返回码（209不映射为200）
    public static int checkVoiceRaw(byte[] data) {
        int checkResult = checkWithRules(bytesToShorts(data));
        return checkResult;
    }
    public static int checkVoiceAlt(byte[] data) {
        // Same pipeline as checkVoiceRaw, except that the quality step calls evaluateQualityBasic
        // instead of evaluateQualityFull; a 209 result is not remapped.
        int checkResult = checkWithRulesAlt(bytesToShorts(data));
        return checkResult;
    }

    /**
     * 检测是否为合格的语音数据（返回码）
     *
     * @param data 输入的16位PCM采样数据
     * @return 语音检测结果返回码：200-充足的清晰人声，201-纯杂音，203-前段杂音，204-后端杂音，205-不足的清晰人声，206-非人声，高音能量，208-录音断零，209-有人声但是杂音过大
     */
    public static int checkSamples(short[] data) {
        // A null or empty array yields 201, and a 209 result is passed through unchanged.
        return checkWithRules(data);
    }


    /**
     * 裁剪语音前后的静音（前后保留少量噪音）。
     *
     * @param data 输入的16位小端PCM数据
     * @return 裁剪后数据
     */
    public static byte[] denoise(byte[] data) {
        // Null or empty input comes back as is. A single byte decodes to no samples, so
        // shortsToBytes returns null for it.
        if (data == null || data.length == 0) {
            return data;
        }
        short[] result = denoiseSamples(bytesToShorts(data));
        return shortsToBytes(result);
    }

    /**
     * 裁剪静音
     *
     * @param data 输入的16位PCM采样数据
     * @return 裁剪后数据short[]
     */
    public static short[] denoiseSamples(short[] data) {
        //只是过滤头尾没有人声信号
        return VoiceSegmenter.trimSilence(data);
    }

    /**
     * 判断是否没有语音数据
     *
     * @param data 输入的16位小端PCM数据
     * @return 如果没有语音数据则返回true,有则返回false
     */
    public static boolean isSilent(byte[] data) {
        short[] samples = bytesToShorts(data);
        // Null here means the input was null or empty, which counts as silent. A lone byte gives
        // an empty array, finds no segments, and also returns true.
        if (samples == null) {
            return true;
        }
        List<WaveSegment> mList = VoiceSegmenter.findVoiceSegments(samples);
        return mList.size() == 0 ? true : false;
    }

    private static int checkWithRules(short[] data) {
        if (data == null || data.length == 0) {
            return 201;
        }
        List<WaveSegment> voiceSegs = VoiceSegmenter.findVoiceSegments(data);
        int sum = 0;
        for (int i = 0; i < voiceSegs.size(); i++) {
            sum += voiceSegs.get(i).getLength();
        }
        System.out.println("voiceSegs size:" + voiceSegs + "time" + sum);
        //没有任何片段超过1600个采样时视为纯杂音
        boolean bFlag = true;
        // With the default segmenter settings, a run of n frames spans 192n + 64 samples. Eight
        // frames give exactly 1600 and still count as noise, while nine frames (1792) pass. An
        // empty list leaves the flag true and yields 201.
        for (int j = 0; j < voiceSegs.size(); j++) {
            if (voiceSegs.get(j).getLength() > 1600) {
                bFlag = false;
            }
        }
        if (bFlag) {
            return 201;
        }
        int checkResult = QualityChecker.evaluateQualityFull(data, voiceSegs);
        if (checkResult == 1) {//注意这里checkResult == 1，则为合法数据
            extractSegments(data, voiceSegs);
        }
        return mapResultCode(checkResult);
    }
    private static int checkWithRulesAlt(short[] data) {
        if (data == null || data.length == 0) {
            return 201;
        }
        List<WaveSegment> voiceSegs = VoiceSegmenter.findVoiceSegments(data);

        int sum = 0;
        for (int i = 0; i < voiceSegs.size(); i++) {
            sum += voiceSegs.get(i).getLength();
        }
        System.out.println("voiceSegs size:" + voiceSegs + "time" + sum);
        //没有任何片段超过1600个采样时视为纯杂音
        boolean bFlag = true;
        for (int j = 0; j < voiceSegs.size(); j++) {
            if (voiceSegs.get(j).getLength() > 1600) {
                bFlag = false;
            }
        }
        if (bFlag) {
            return 201;
        }
        int checkResult = QualityChecker.evaluateQualityBasic(data, voiceSegs);
        if (checkResult == 1) {//注意这里checkResult == 1，则为合法数据
            extractSegments(data, voiceSegs);
        }
        return mapResultCode(checkResult);
    }

    /**
     * 根据十六进制数值映射成可读返回码
     *
     * @param hexValue 输入的十六进制值
     * @return 映射后的返回码（int类型）
     */
    static int mapResultCode(int hexValue) {
        int resVal = 200;
        // The switch compares the whole value. A combined value such as 0x22 matches no case and
        // falls to default, as does any unlisted value, giving 200. The values 0x2 to 0x10 and
        // 0x800 all give 206.
        switch (hexValue) {
            case 0x0://返回码0
            case 0x1://返回码1，就是合法数据
                resVal = resVal;
                break;
            case 0x2://返回码2
            case 0x4://返回码4
            case 0x8://返回码8
            case 0x10://返回码16
                resVal = 206;
                break;
            case 0x20://返回码32
                resVal = 203;
                break;
            case 0x40://返回码64
                resVal = 204;
                break;
            case 0x80://返回码128
                resVal = 205;
                break;
            case 0x100://返回码256
                resVal = 209;
                break;
            case 0x800://返回码2048
                resVal = 206;
                break;
            case 0x1000://返回码4096
                resVal = 208;
                break;
            default:
                resVal = resVal;
                break;
        }
        return resVal;
    }

    /**
     * Concatenates the samples of each segment, in list order, into a new array sized to the sum
     * of their lengths. A segment reaching past originData makes arraycopy throw
     * IndexOutOfBoundsException. A null or empty list returns the original array itself.
     */
    private static short[] extractSegments(short[] originData, List<VoiceDetector.WaveSegment> waveSegs) {
        if (waveSegs == null || waveSegs.size() == 0) {
            return originData;
        }
        //计算新数据的长度
        int len = 0;
        for (VoiceDetector.WaveSegment waveSeg : waveSegs) {
            len += waveSeg.length;
        }
        //拼接各语音片段
        short[] data = new short[len];
        int currentLen = 0;
        for (VoiceDetector.WaveSegment waveSeg : waveSegs) {
            System.arraycopy(originData, waveSeg.start, data, currentLen, waveSeg.length);
            currentLen += waveSeg.length;
        }
        return data;
    }

    static short[] bytesToShorts(byte[] datas) {
        if (datas == null || datas.length <= 0) {
            return null;
        }
        // Integer halving drops an odd trailing byte; null or empty input returns null, which
        // callers treat as no audio.
        short[] retVal = new short[datas.length / 2];
        for (int i = 0; i < (retVal.length); i++) {
            // The shifted high byte is sign-extended and then masked, and the cast restores the
            // sign from bit 15. Bytes 0x34,0x12 give 0x1234 (4660), and 0xFF,0xFF give -1.
            retVal[i] = (short) ((datas[i * 2] & 0x00FF) | ((datas[i * 2 + 1] << 8) & 0xFF00)); //小端序：低字节在前
        }
        return retVal;
    }

    static byte[] shortsToBytes(short[] datas) {
        if (datas == null || datas.length <= 0) {
            return null;
        }
        byte[] retVal = new byte[datas.length * 2];
        for (int i = 0; i < datas.length; i++) {
            // temp holds the sign-extended value and the mask keeps only eight bits each time, so
            // -2 (0xFFFE) is written as 0xFE then 0xFF.
            int temp = datas[i];
            //小端序：低字节在前
            retVal[i * 2] = new Integer(temp & 0x00FF).byteValue();
            temp = temp >> 8; // 向右移8位
            retVal[i * 2 + 1] = new Integer(temp & 0x00FF).byteValue();
        }
        return retVal;
    }

    /**
     * 语音片段
     */
    public static class WaveSegment {
        /**
         * start is a sample index into the analysed array and length is a sample count;
         * extractSegments reads both fields directly.
         */
        int start;
        int length;

        public WaveSegment() {
        }

        public WaveSegment(int startIndex, int waveLen) {
            this.start = startIndex;
            this.length = waveLen;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int startIndex) {
            this.start = startIndex;
        }

        public void setLength(int waveLen) {
            this.length = waveLen;
        }

        public int getLength() {
            return length;
        }
    }
}
