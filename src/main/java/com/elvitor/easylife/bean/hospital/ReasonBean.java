package com.elvitor.easylife.bean.hospital;

import java.io.Serializable;

/**
 * 医院接口返回的 header 部分；其中的内容没有被读取。
 */
public class ReasonBean implements Serializable {
}
