/*
 * Finds where speech lies in 16-bit samples using short-term energy. Both entry points first
 * remove the DC offset, then cut the signal into overlapping frames and take each frame's mean
 * absolute amplitude. That value is smoothed over neighbouring frames and compared with a
 * threshold derived from the frames louder than the noise floor. findVoiceSegments reports each
 * run of loud frames as a WaveSegment, while trimSilence keeps one padded span from the first loud
 * frame to the last. Tuning values are static fields loaded once from QualityConfig properties and
 * shared by both paths.
 */
package app.audio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 语音分割器（基于短时能量算法，Short-Term Energy Algorithm）。本类用于对音频采样数据中的人声或高音能量进行标识与分割：
 * 1.找出有效语音段；
 * 2.裁剪语音前后的静音/噪音段。
 */
abstract class VoiceSegmenter {
    private static double noiseEnergy = 200; // 低于该值的窗口能量视为背景噪音
    private static double threshold = 0.3 ;// 能量比例阈值
    private static int minVoiceLength = 100; // 最小语音段落（毫秒）
    private static int frameSize = 16; //每帧多少毫秒数据
    private static int frameShift = 12;//帧移（毫秒）
    private static int windowSize = 16; //计算局部能量均值的窗口帧数
    private static int sampleRate = 16000; //采样率
    static int noiseExtent  = 80; //语音前后保留的噪音时长（毫秒）

    static {
        // Each property falls back to the field's default through its string form. A value that
        // fails to parse throws during class initialisation, so the first use of the class fails
        // with ExceptionInInitializerError.
        Properties properties = QualityConfig.getProperties();
        noiseEnergy = Double.parseDouble(properties.getProperty("noise_energy", noiseEnergy + ""));
        threshold = Double.parseDouble(properties.getProperty("threshold", threshold + ""));
        minVoiceLength = Integer.parseInt(properties.getProperty("min_voice_length", minVoiceLength + ""));
        frameSize = Integer.parseInt(properties.getProperty("frame_size", frameSize + ""));
        frameShift = Integer.parseInt(properties.getProperty("frame_shift", frameShift + ""));
        windowSize = Integer.parseInt(properties.getProperty("window_size", windowSize + ""));
        sampleRate = Integer.parseInt(properties.getProperty("sample_rate", sampleRate + ""));
        noiseExtent = Integer.parseInt(properties.getProperty("noise_extent", noiseExtent + ""));
    }

    /**
     * 返回语音段落列表（内部使用）
     *
     * @param orgnialData 原始音频采样数据
     * @return 语音段落列表，没有语音时为空列表
     */
    static List<VoiceDetector.WaveSegment> findVoiceSegments(short[] orgnialData) {
        double[] dc = removeDcOffset(orgnialData);
        return collectVoiceSegments(dc, orgnialData);
    }

    /**
     * 裁剪静音，返回语音数据
     *
     * @param orgnialData 原始音频采样数据
     * @return 原始的或裁剪后的采样数据
     */
    static short[] trimSilence(short[] orgnialData) {
        double[] dc = removeDcOffset(orgnialData);
        return extractVoice(dc, orgnialData);
    }

    //收集和分割人声片段，并将这些片段信息存储在列表中。输出：List<WaveSegment>
    private static List<VoiceDetector.WaveSegment> collectVoiceSegments(double[] calcData, short[] srcData) {
        List<VoiceDetector.WaveSegment> resultWav = new ArrayList<VoiceDetector.WaveSegment>();
        int wavLen = calcData.length;
        // Integer division by 1000 happens first, so the defaults give 16*16 = 256 samples per
        // frame and 16*12 = 192 per shift. A rate of 22050 is treated as 22 samples per
        // millisecond.
        int frmLen = sampleRate / 1000 * frameSize; //每帧数据个数
        int frmShift = sampleRate / 1000 * frameShift;//帧移（采样数）
        if (wavLen < frmLen) {
            return resultWav;
        }
        // For 16000 samples this gives (16000 - 256) / 192 + 1 = 83 frames. The windowSize check
        // below needs at least 3136 samples by default, and it keeps every smoothing index inside
        // rawEnergy.
        int frmNums = (wavLen - frmLen) / frmShift + 1;
        if (frmNums < windowSize) {
            return resultWav;
        }
        //计算每帧的平均能量
        double[] rawEnergy = new double[frmNums];
        for (int i = 0, start = 0; i < frmNums; i++, start += frmShift) {
            //计算短时能量，将短时能量/frmlen 得到每帧的平均能量rawEnergy[i]
            for (int j = 0, pos = start; j < frmLen; j++, pos++) {
                // Energy here is mean absolute amplitude, not squared: a frame whose samples are
                // all ±500 scores 500.
                rawEnergy[i] += Math.abs(calcData[pos]);
            }
            rawEnergy[i] = rawEnergy[i] / frmLen;
        }
        //通过待检测点左右窗口的能量均值确定该点发音状态，低于某个阈值即为静音
        double[] vecEnergy = new double[frmNums];

        int head = 0, middle = windowSize / 2, tail = frmNums - windowSize / 2;
        // The first and last windowSize/2 frames sum only the neighbours that exist but still
        // divide by windowSize. Smoothed energy near the ends therefore reads lower than in the
        // middle.
        for (; head < windowSize / 2; head++) {
            for (int j = 0; j <= windowSize / 2 + head; j++) {
                vecEnergy[head] += rawEnergy[j];//累加
            }
            vecEnergy[head] = vecEnergy[head] / windowSize;
        }
        for (; middle < frmNums - windowSize / 2; middle++) {
            for (int j = middle - windowSize / 2; j <= windowSize / 2 + middle; j++) {
                vecEnergy[middle] += rawEnergy[j];//累加
            }
            vecEnergy[middle] = vecEnergy[middle] / windowSize;
        }
        for (; tail < frmNums; tail++) {
            for (int j = tail - windowSize / 2; j < frmNums; j++) {
                vecEnergy[tail] += rawEnergy[j];
            }
            vecEnergy[tail] = vecEnergy[tail] / windowSize;
        }
        //算出高于噪音能量的窗口的平均能量
        double totalEnergy = 0;
        int uCount = 0;
        for (int i = 0; i < frmNums; i++) {//低于噪音能量的窗口视为静音或背景噪音
            if (vecEnergy[i] > noiseEnergy) {
                totalEnergy += vecEnergy[i];
                uCount++;
            }
        }
        if (uCount == 0) return resultWav;//没有语音，直接返回
        int minSamples = minVoiceLength * sampleRate / 1000;
        //根据阈值门限标识各个人声段，并把其写入列表
        double dThreshold = totalEnergy / uCount * threshold;//动态阈值
        int uFrmStart = -1;//有效语音帧的起始位置，初始值-1表示尚未进入语音段
        int uFrmDur = 0;// 有效语音帧持续帧数计数器
        for (int i = 0; i < frmNums; i++) {
            if (vecEnergy[i] > dThreshold) {
                if (uFrmStart == -1) {
                    uFrmStart = i;
                    uFrmDur = 1;
                } else {
                    uFrmDur++;
                }
            } else if (uFrmDur > 0) {
                // 计算语音段的采样数：
                // 每帧相对前一帧新增frmShift个采样，第一帧完整贡献frmLen个采样。
                int uSamples = uFrmDur * frmShift + frmLen - frmShift;
                // A run covers samples from its first frame's start to the end of its last frame.
                // Three frames from frame 10 start at sample 1920 and span 3*192 + 64 = 640
                // samples.
                resultWav.add(new VoiceDetector.WaveSegment(uFrmStart * frmShift, uSamples));
                uFrmStart = -1;
                uFrmDur = 0;
            }
        }
        // Closes a run that reaches the last frame, because the loop only ends a run when it meets
        // a quiet frame.
        if (uFrmDur > 0) {
            int uSamples = uFrmDur * frmShift + frmLen - frmShift;
            resultWav.add(new VoiceDetector.WaveSegment(uFrmStart * frmShift, uSamples));
        }
        return resultWav;
    }


    // 静音裁剪。调用者：trimSilence
    private static short[] extractVoice(double[] calcData, short[] srcData) {
        short[] resultWav = null;
        int wavLen = calcData.length;
        //每帧数据个数
        int frmLen = sampleRate / 1000 * frameSize;
        //帧移（采样数）
        int frmShift = sampleRate / 1000 * frameShift;
        if (wavLen < frmLen) {
            return srcData;
        }
        int frmNums = (wavLen - frmLen) / frmShift + 1;
        if (frmNums < windowSize) {
            return srcData;
        }
        //计算每帧的平均能量
        double[] rawEnergy = new double[frmNums];
        for (int i = 0, start = 0; i < frmNums; i++, start += frmShift) {
            //计算短时能量
            for (int j = 0, pos = start; j < frmLen; j++, pos++) {
                rawEnergy[i] += Math.abs(calcData[pos]);
            }
            rawEnergy[i] = rawEnergy[i] / frmLen;
        }
        //通过待检测点左右窗口的能量均值确定该点发音状态，低于某个阈值即为静音
        double[] vecEnergy = new double[frmNums];
        int head = 0, middle = windowSize / 2, tail = frmNums - windowSize / 2;
        for (; head < windowSize / 2; head++) {
            for (int j = 0; j <= windowSize / 2 + head; j++) {
                vecEnergy[head] += rawEnergy[j];
            }
            vecEnergy[head] = vecEnergy[head] / windowSize;
        }
        for (; middle < frmNums - windowSize / 2; middle++) {
            for (int j = middle - windowSize / 2; j <= windowSize / 2 + middle; j++) {
                vecEnergy[middle] += rawEnergy[j];
            }
            vecEnergy[middle] = vecEnergy[middle] / windowSize;
        }
        for (; tail < frmNums; tail++) {
            for (int j = tail - windowSize / 2; j < frmNums; j++) {
                vecEnergy[tail] += rawEnergy[j];
            }
            vecEnergy[tail] = vecEnergy[tail] / windowSize;
        }
        //算出高于噪音能量的窗口的平均能量
        double totalEnergy = 0;
        int uCount = 0;
        for (int i = 0; i < frmNums; i++) {//遍历所有窗口元素
            if (vecEnergy[i] > noiseEnergy) {
                totalEnergy += vecEnergy[i];
                uCount++;
            }
        }
        if (uCount == 0) return srcData;
        int minSamples = minVoiceLength * sampleRate / 1000;
        //根据阈值门限找出第一个语音帧及到最后一个语音帧为止的帧数
        double dThreshold = totalEnergy / uCount * threshold;
        int uFrmStart = -1;//有效语音帧的起始位置
        int uFrmDur = 0;// 从起始位置到最后一个语音帧的帧数
        // k counts quiet frames since the last loud one and is added to uFrmDur only when another
        // loud frame follows. Inner gaps are therefore kept and trailing quiet frames dropped:
        // loud, loud, quiet, quiet, loud, quiet gives uFrmDur 5.
        int k = 0;
        for (int i = 0; i < frmNums; i++) {
            if (vecEnergy[i] > dThreshold) {
                if (uFrmStart == -1) {
                    uFrmStart = i;
                    k = 0;
                }
                if (k > 0) {
                    uFrmDur += k;
                    k = 0;
                }
                uFrmDur++;
            } else {
                k += 1;
            }
        }
        if (uFrmDur > 0) {
            //语音前后各保留的噪音采样数
            int offset = sampleRate * noiseExtent / 1000;
            //语音起点向左扩展offset个采样
            int start = uFrmStart * frmShift - offset;
            if (start < 0) start = 0;
            int uSamples = uFrmDur * frmShift + frmLen - frmShift;
            //语音终点向右扩展offset个采样
            int end = uSamples + uFrmStart * frmShift + offset;
            if (end > srcData.length) end = srcData.length;
            // minSamples is 1600 by default, and a shorter padded span leaves resultWav null. In
            // that case, as when nothing is loud or the input is too short, the input array itself
            // is returned rather than a copy.
            if (end - start >= minSamples) {
                //保留语音及其前后扩展的噪音
                resultWav = new short[end - start];
                System.arraycopy(srcData, start, resultWav, 0, resultWav.length);
            }
        }
        return resultWav == null ? srcData : resultWav;
    }

    //通过头尾数据求平均，求出直流偏移，再将所有数值去除该偏移。
    //长度为奇数时，中心点与自身配对参与计算。
    private static double[] removeDcOffset(short[] orgnialData) {
        double dc;
        double[] objectData = new double[orgnialData.length];
        dc = 0.0;
        int orgLen = orgnialData.length;
        // Averages each sample with its mirror partner over ceil(n/2) pairs, which equals the
        // plain mean for even lengths; for odd lengths the centre sample weighs twice. For {1, 2,
        // 3} both pairs average 2, dc is 2, and the output is {-1, 0, 1}.
        for (int i = 0; i < orgLen / 2 + orgLen % 2; i++)
            dc += 1.0 * (orgnialData[i] + orgnialData[orgLen - 1 - i]) / 2;
        dc = dc / (orgLen / 2 + orgLen % 2);//直流偏移
        // 对称地调整头尾样本的值，以去除直流偏移。
        for (int i = 0; i < orgLen / 2 + orgLen % 2; i++) {
            objectData[i] = orgnialData[i] - dc;
            objectData[orgLen - 1 - i] = orgnialData[orgLen - 1 - i] - dc;
        }
        return objectData;
    }
}
