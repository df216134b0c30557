/*
 * Scores detected voice segments of a 16-bit wave against thresholds that are read once from the
 * quality properties when the class initializes. Each public method makes one pass over the
 * segments in list order. For each segment it measures mean absolute amplitude, the count of
 * samples above the loud level, and the signal-to-noise ratio against the non-voice gaps on either
 * side, storing any problems as bit flags. It then sums flagged sample counts, rewrites the
 * caller's list in place to keep only unflagged segments, and returns 1 or the flag covering the
 * most samples. The full variant also skips segments with few zero crossings and flags segments
 * with too many samples near their peak.
 */
package app.audio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

abstract class QualityChecker {

	// 各个错误标示位
	private static final int FLAG_NONE			= 0x00; //	0	
	private static final int FLAG_1				= 0x01;	//	1
	private static final int FLAG_2				= 0x02; //	2
	private static final int FLAG_4				= 0x04; //	4
	private static final int FLAG_8				= 0x08; //	8
	private static final int FLAG_16			= 0x10; //	16
	private static final int FLAG_LOW_ENERGY 	= 0x20; //	32
	private static final int FLAG_LOUD 			= 0x40; //	64
	private static final int FLAG_NOISY			= 0x80;	//	128
	private static final int FLAG_TRUNCATION	=0x100;	//	256
	private static final int FLAG_512			=0x200;	//	512
	private static final int FLAG_1024			=0x400;	//	1024
	private static final int FLAG_2048			=0x800;	// 	2048
	
	
	private static final int FLAG_SKIP			= 0x1000;	//	4096
	private static final int FLAG_SKIP_ALT		= 1 << 12;	
	
	// 低质片段占有率阈值 
	static double badQualityRatioThreshold = 0.3;

	// 平均波形绝对值阈值
	// 当低于此阈值时, 认为此片段音量过低
	static short lowEnergyThreshold = 500;

	// 强度高于loudEnergyThreshold的点超过loudNumberThreshold个时, 认为此片段过响, 可能有破音/啸叫
	static short loudEnergyThreshold = 29500;
	static int loudNumberThreshold = 30;

	// 信噪比阈值
	static double snrThreshold = 20;
	
	// 截断
	static double fakeTruncationRange = 0.8;	// 80%的强度
	static double fakeTruncationRate = 0.02;	// 2%
	
	// 过零率阈值
	static double zeroCrossingThreshold = 0.05;

	static {
		// 读取配置文件，得到阈值
		Properties properties = QualityConfig.getProperties();
		// Each key falls back to the field's current default turned into a string. A value that
		// does not parse throws NumberFormatException inside the static initializer, which makes
		// the class fail to load.
		badQualityRatioThreshold = Double.parseDouble(
				properties.getProperty("bad_quality_ratio_th", badQualityRatioThreshold + ""));

		lowEnergyThreshold = Short.parseShort(
				properties.getProperty("low_energy_th", lowEnergyThreshold + ""));

		loudEnergyThreshold = Short.parseShort(
				properties.getProperty("loud_engery_th", loudEnergyThreshold + ""));
		loudNumberThreshold = Integer.parseInt(
				properties.getProperty("loud_number_th", loudNumberThreshold + ""));

		snrThreshold = Double.parseDouble(
				properties.getProperty("snr_th", snrThreshold + ""));
		
		fakeTruncationRange = Double.parseDouble(
				properties.getProperty("fake_truncation_range", fakeTruncationRange + ""));
		
		fakeTruncationRate = Double.parseDouble(
				properties.getProperty("fake_truncation_rate", fakeTruncationRate + ""));
		
		zeroCrossingThreshold = Double.parseDouble(
				properties.getProperty("zero_crossing_th", zeroCrossingThreshold + ""));
		
	}

	/**
	 * 根据质检阈值的配置, 对检测出的语音段进行质检, 输出质检结果.
	 * 质检后 voiceSegs 中只保留质量合格的语音段.
	 * 
	 * @param originWave 原始的音频数据
	 * @param voiceSegs 检测出的语音段
	 * @return 1 表示质量合格, 否则返回样本数最多的次品标记(低音量/过响/噪音)
	 */
	public static int evaluateQualityBasic(short[] originWave, List<VoiceDetector.WaveSegment> voiceSegs) {
	
		if (voiceSegs == null) 
			return 1;
		int segSize = voiceSegs.size();
		if (segSize == 0) 
			return 1;
		// ///////////////////////////////////////////////////////////////////////////////////
		// ///////////////////////////////////
		// 分段编号 : i
		// 样本编号 : j
		int i, j;
		// Each segment's start plus length must lie within originWave, or the sample loops throw
		// ArrayIndexOutOfBoundsException.
		int maxJ, endIndex;
		// 各语音段的质量标记
		List<Integer> qualityList = new ArrayList<Integer>(Collections.nCopies(segSize, 
				0));
		// energyAfter and sampleAfter hold the absolute sum and sample count of the gap after the
		// current segment. Each iteration moves them into energyPre and samplePre before
		// recomputing them, so a segment's noise uses the gaps on both sides. The first segment's
		// leading gap is the stretch from index 0 to its start.
		int energy,energyPre=0,energyAfter=0;
		// 过零次数
		int crossZero;
		short maxData,tempData;
		// 语音段前后的非语音样本数
		int samplePre=0;
		int sampleAfter=0;
		int sampleLow=0,sampleLoud=0,sampleNoisy=0;
		int sampleBad = 0;
		int loudSampleNum;
		// 上一个样本是否为负
		boolean minus;
		double noise,SNR;
		// 第一个语音段之前的能量和样本数
		for (j = 0; j < voiceSegs.get(0).start; j++)
			energyAfter += Math.abs(originWave[j]);
		sampleAfter = voiceSegs.get(0).start;
		// /////////////////////////////////////
		// 分段统计语音段内和语音段前后的能量
		// /////////////////////////////////////
		for (i = 0; i < segSize; i++) {
			// 语音段结束位置
			maxJ = voiceSegs.get(i).start + voiceSegs.get(i).length;
			energy = 0;
			crossZero = 0;
			maxData = 0;
			minus = false;
			loudSampleNum = 0;
			// 统计"内频" : 平均绝对值 & 高强度的点的多少
			for (j = voiceSegs.get(i).start; j < maxJ; j++) {
				// 计算过零次数
				if ((minus && originWave[j]>=0) || (!minus && originWave[j]<0)) 
					crossZero++;
				// 跟踪符号
				minus = (originWave[j]<0);
				// Math.abs of -32768 is 32768, which is capped at 32767 before the short cast.
				tempData = (short) Math.min(Math.abs(originWave[j]), Short.MAX_VALUE);
				energy += tempData;
				if (tempData > loudEnergyThreshold)
					loudSampleNum++;
				if (tempData > maxData) 
					maxData = tempData;
			}
			// This compares the sum with threshold times length, which avoids a division. With
			// length 1000 and threshold 500, a summed amplitude below 500000 sets the flag.
			if (energy < lowEnergyThreshold
					* voiceSegs.get(i).length) {
				qualityList.set(i, qualityList.get(i) | FLAG_LOW_ENERGY);
			}
			// 强度过大的音频, 声谱不完整(破音/啸叫)
			if (loudSampleNum > loudNumberThreshold) {
				qualityList.set(i, qualityList.get(i) | FLAG_LOUD);
			}
			// The previous segment's trailing gap becomes this segment's leading gap.
			energyPre = energyAfter;
			samplePre = sampleAfter;
			// 统计语音段后的能量
			if (i + 1 == segSize) { // 本句是最后一句
				// The last segment's trailing gap runs to the end of the wave. Other gaps end
				// where the next segment starts, so overlapping segments give an empty gap.
				endIndex = originWave.length;
			} else {
				endIndex = voiceSegs.get(i + 1).start;
			}
			energyAfter = 0;
			for (j = maxJ; j < endIndex; j++) {
				energyAfter += Math.abs(originWave[j]);
			}
			sampleAfter = endIndex - maxJ;
			// 语音前后的样本数不能为0
			if ((sampleAfter + samplePre) != 0) 
			{
				// Noise is the mean absolute amplitude over both gaps combined, weighted by their
				// sample counts.
				noise = (energyAfter + energyPre) / (double) (sampleAfter + samplePre);
				// Math.log is the natural log. A mean of 1000 with noise of 100 gives 20 * ln 9 ≈
				// 43.9. If the mean equals the noise, the result is -Infinity and the segment is
				// flagged. If the mean is below the noise, the result is NaN and it is also
				// flagged. Zero noise gives Infinity and it is not flagged.
				SNR = 20 * Math.log((energy / (double) voiceSegs.get(i).length - noise) / noise);
				// With the default threshold of 20, a ratio of segment mean minus noise to noise
				// below about e, roughly 2.72, sets the flag.
				if (SNR < snrThreshold || Double.isNaN(SNR)) {
					qualityList.set(i, qualityList.get(i) | FLAG_NOISY);
				}
			}
		}

		
		// /////////////////////////////////////
		// 对 "语音分段" 进行质量评估
		// /////////////////////////////////////
		// 质量合格的语音段
		List<VoiceDetector.WaveSegment> wellSegs = new ArrayList<VoiceDetector.WaveSegment>();

		int sampleTotal = 0;
		// Unflagged segments are kept in their original order. A segment with several flags adds
		// its length to each flag's total, so the per-flag sums can exceed sampleBad.
		for (i = 0; i < segSize; i++) {
			int sample = voiceSegs.get(i).length;
			sampleTotal += sample;
			// 质量是0的好质音
			if (qualityList.get(i)==0) 
			{
				wellSegs.add(voiceSegs.get(i));
			}
			else 
			{
				sampleBad += sample;
				if ((qualityList.get(i) & FLAG_LOW_ENERGY)!=0)
					sampleLow += sample;
				
				if ((qualityList.get(i) & FLAG_LOUD)!=0) 
					sampleLoud += sample;
				
				if ((qualityList.get(i) & FLAG_NOISY)!=0) 
					sampleNoisy +=sample;
				
			}
		}
		// 从首尾跳过标记为FLAG_SKIP的片段
		int segEnd, segStart;
		// In this method no segment receives FLAG_SKIP, so the scan stops at the last segment, and
		// the next loop stops at the first.
		for (segEnd=segSize-1;segEnd>=0;segEnd--)
			if (qualityList.get(segEnd)!=FLAG_SKIP)
				break;	
		// 所有片段都被跳过
		if (segEnd<0)
		{
			voiceSegs.clear();
			voiceSegs.addAll(wellSegs);
			return 1;
		}

		for (segStart=0;segStart<segEnd;segStart++)
			if (qualityList.get(segStart)!=FLAG_SKIP)
				break;
		// 从第一个到最后一个未跳过片段所覆盖的样本数
		int totalWavSamples=(voiceSegs.get(segEnd).start + voiceSegs.get(segEnd).length) - voiceSegs.get(segStart).start;
		
		// The caller's list is changed in place, and after this it holds only zero-flag segments.
		voiceSegs.clear();
		voiceSegs.addAll(wellSegs);

		// ///////////////////////////////////////////////////////////////////////////////////
		// 次品占比超过阈值时, 返回样本数最多的次品标记
		int temp = sampleLow;
		int sqReturn = FLAG_LOW_ENERGY;

		if (sampleLoud > temp) 
		{
			temp = sampleLoud;
			sqReturn = FLAG_LOUD;
		}

		if (sampleNoisy > temp) 
			sqReturn = FLAG_NOISY;
		
		// With 9000 spanned samples and ratio 0.3, at least 2700 bad samples return the flag, and
		// fewer return 1.
		if (sampleBad >= badQualityRatioThreshold * totalWavSamples) 
			return sqReturn;
		else
			return 1;
	}


	
	

	/**
	 * 根据质检阈值的配置, 对检测出的语音段进行质检, 输出质检结果.
	 * 过零率过低的语音段不参与质检, 质检后 voiceSegs 中只保留质量合格的语音段.
	 * 
	 * @param originWave 原始的音频数据
	 * @param voiceSegs 检测出的语音段
	 * @return 1 表示质量合格, 否则返回样本数最多的次品标记(低音量/过响/噪音/截断)
	 */
	public static int evaluateQualityFull(short[] originWave, List<VoiceDetector.WaveSegment> voiceSegs) {
	
		if (voiceSegs == null) 
			return 1;
		int segSize = voiceSegs.size();
		if (segSize == 0) 
			return 1;
		// ///////////////////////////////////////////////////////////////////////////////////
		// ///////////////////////////////////
		// 分段编号 : i
		// 样本编号 : j
		int i, j,temp;
		int maxJ, endIndex;
		// 各语音段的质量标记
		List<Integer> qualityList = new ArrayList<Integer>(Collections.nCopies(segSize, 0));
		int energy,energyPre=0,energyAfter=0;
		// 过零次数
		int crossZero;
		short maxData,tempData;
		// 语音段前后的非语音样本数
		int samplePre=0;
		int sampleAfter=0;
		int sampleLow=0,sampleLoud=0,sampleNoisy=0,sampleTruncation=0;
		int sampleBad = 0;
		int loudSampleNum;
		// 上一个样本是否为负
		boolean minus = false;
		int maxCount;
		short checkValue;
		double noise,SNR;
		// 第一个语音段之前的能量和样本数
		for (j = 0; j < voiceSegs.get(0).start; j++)
			energyAfter += Math.abs(originWave[j]);
		sampleAfter = voiceSegs.get(0).start;
		// /////////////////////////////////////
		// 分段统计语音段内和语音段前后的能量
		// /////////////////////////////////////
		for (i = 0; i < segSize; i++) {
			// 语音段结束位置
			maxJ = voiceSegs.get(i).start + voiceSegs.get(i).length;
			energy = 0;
			crossZero = 0;
			maxData = 0;
			// Resetting the sign here means the first negative sample of a segment counts as a
			// crossing.
			minus=false; // 每个语音段重新跟踪符号
			loudSampleNum = 0;
			// 统计"内频" : 平均绝对值 & 高强度的点的多少 & 最大绝对值
			for (j = voiceSegs.get(i).start; j < maxJ; j++) {
				// 计算过零次数
				if ((minus && originWave[j]>=0) || (!minus && originWave[j]<0)) 
					crossZero++;
				// 跟踪符号
				minus = (originWave[j]<0);
				tempData = (short) Math.min(Math.abs(originWave[j]), Short.MAX_VALUE);
				energy += tempData;
				if (tempData > loudEnergyThreshold)
					loudSampleNum++;
				if (tempData > maxData) 
					maxData = tempData;
			}
			// 过零率过低的片段不做质检, 标记为跳过
			if (crossZero<(zeroCrossingThreshold * voiceSegs.get(i).length)) 
			{
				// This replaces any flags with exactly FLAG_SKIP, which the later equality tests
				// rely on. With a length of 1000 and a threshold of 0.05, fewer than 50 crossings
				// skip the segment.
				qualityList.set(i, FLAG_SKIP);
			}
			else 
			{
				if (energy < lowEnergyThreshold
						* voiceSegs.get(i).length) {
					qualityList.set(i, qualityList.get(i) | FLAG_LOW_ENERGY);
				}
				// 强度过大的音频, 声谱不完整(破音/啸叫)
				if (loudSampleNum > loudNumberThreshold) {
					qualityList.set(i, qualityList.get(i) | FLAG_LOUD);
				}

				// 统计接近最大值的样本点个数, 过多时认为发生了截断
				maxCount = 0;

				// The near-peak level is a fraction of this segment's own maximum, for example
				// 20000 * 0.8 = 16000.
				checkValue = (short) (maxData * fakeTruncationRange);

				for (j = voiceSegs.get(i).start; j < maxJ; j++) {
					if (Math.abs(originWave[j])>checkValue) 
						maxCount++;
				}
				// With a length of 1000 and a rate of 0.02, more than 20 samples above the
				// near-peak level set FLAG_TRUNCATION.
				if (maxCount> ( voiceSegs.get(i).length * fakeTruncationRate)) 
					qualityList.set(i, qualityList.get(i) | FLAG_TRUNCATION);
				
				// Because the gap update sits inside this branch, a skipped segment leaves
				// energyAfter and sampleAfter unchanged. The next checked segment then takes its
				// leading noise from the gap after the last checked segment.
				energyPre = energyAfter;

				// 统计语音段后的能量
				if (i + 1 == segSize) { // 本句是最后一句
					endIndex = originWave.length;
				} else {
					endIndex = voiceSegs.get(i + 1).start;
				}
				
				energyAfter = 0;
				for (j = maxJ; j < endIndex; j++) {
					energyAfter += Math.abs(originWave[j]);
				}
				
				samplePre = sampleAfter;
				// 语音段后的非语音样本数
				sampleAfter = endIndex - maxJ;
				
				// 语音前后的样本数不能为0
				if ((sampleAfter + samplePre) != 0) 
				{
					noise = (energyAfter + energyPre) / (double) (sampleAfter + samplePre);
					SNR = 20 * Math.log((energy / (double) voiceSegs.get(i).length - noise) / noise);
					if (SNR < snrThreshold || Double.isNaN(SNR)) {
						qualityList.set(i, qualityList.get(i) | FLAG_NOISY);
					}
				}
			}
		}

		
		// /////////////////////////////////////
		// 对 "语音分段" 进行质量评估
		// /////////////////////////////////////
		// 质量合格的语音段
		List<VoiceDetector.WaveSegment> wellSegs = new ArrayList<VoiceDetector.WaveSegment>();

		int sampleTotal = 0;
		for (i = 0; i < segSize; i++) {
			int sample = voiceSegs.get(i).length;
			sampleTotal += sample;
			// 质量是0的好质音
			if (qualityList.get(i)==0) 
			{
				wellSegs.add(voiceSegs.get(i));
			}
			else 
			{
				sampleBad += sample;
				if ((qualityList.get(i) & FLAG_LOW_ENERGY)!=0)
					sampleLow += sample;
				if ((qualityList.get(i) & FLAG_LOUD)!=0) 
					sampleLoud += sample;
				if ((qualityList.get(i) & FLAG_NOISY)!=0) 
					sampleNoisy +=sample;
				
				
				// A skipped segment reaches this branch because its value is nonzero, but it
				// matches none of the counted flags. Its length is added to sampleBad and then
				// subtracted again.
				if ((qualityList.get(i) & FLAG_TRUNCATION)!=0) 
					sampleTruncation += sample;
				// 跳过的片段不算次品
				if (qualityList.get(i)==FLAG_SKIP) 
					sampleBad -= sample;
				
			}
		}

		// 从首尾跳过标记为FLAG_SKIP的片段
		int segEnd, segStart;
		for (segEnd=segSize-1;segEnd>=0;segEnd--)
			if (qualityList.get(segEnd)!=FLAG_SKIP)
				break;	
		// 所有片段都被跳过
		if (segEnd<0)
		{
			// This happens only when every segment was skipped. wellSegs is then empty, so the
			// caller's list ends up empty and the result is 1.
			voiceSegs.clear();
			voiceSegs.addAll(wellSegs);
			return 1;
		}
		// Leading and trailing skipped segments are left outside the span used for the ratio.
		for (segStart=0;segStart<segEnd;segStart++)
			if (qualityList.get(segStart)!=FLAG_SKIP)
				break;
		// 从第一个到最后一个未跳过片段所覆盖的样本数
		int totalWavSamples=(voiceSegs.get(segEnd).start + voiceSegs.get(segEnd).length) - voiceSegs.get(segStart).start;
		
		voiceSegs.clear();
		voiceSegs.addAll(wellSegs);

		// ///////////////////////////////////////////////////////////////////////////////////
		// 次品占比超过阈值时, 返回样本数最多的次品标记
		temp = sampleLow;

		// 考虑何种次品音频最多
		int sqReturn = FLAG_LOW_ENERGY;

		if (sampleLoud > temp) {
			temp = sampleLoud;
			sqReturn = FLAG_LOUD;
		}

		if (sampleNoisy > temp) {
			temp = sampleNoisy;
			sqReturn = FLAG_NOISY;
		}
		// Truncation is compared last, so it wins only when its total is strictly larger than
		// every other total.
		if (sampleTruncation > temp) {
			temp = sampleTruncation;
			sqReturn = FLAG_TRUNCATION;
		}
		if (sampleBad >= badQualityRatioThreshold * totalWavSamples) 
			return sqReturn;
		else
			return 1;
	}
	
	
}
