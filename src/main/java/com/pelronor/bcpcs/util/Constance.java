package com.pelronor.bcpcs.util;

/**
 * 密钥常量
 */
public class Constance {
    /** 个人私钥：服务端签发前为空，由 BCPCSTool.applayCert 设置 */
    public static String PERCON_CERT = "";

    /** 应用的系统私钥 (PKCS#8, Base64)，用于签名证书申请 */
    public static final String SYS_CERT = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBANfpl+ctkmTw6vRBZFEALc1Pt5aIapOtZUe+Y9qp6SyHQi1KVnmUSMgsSWthF6ByCLclSpoWk0EkFZ665wmXXsd6P8I3h4uzkdpIIOllc7Bu3owrLs74qo60Vg10HwXKPOSApsVNVSWoDo5m9d7Gpyb08vYNUoJwELFOpe56S72jAgMBAAECgYEAyIif2ko8Tt5oCoZ1qrnU0Hz60ahP/Gsuxyywx5XKCN5ze2cw2+j6lFh1tHLQI+fl6lyLZoQTLoxaPDvxe7oIft0CP+Zb98/RI2uDsZ0jnKOSAmL5Kvr/lC3jAEJ85B2nOLz3SVnpd9e1NQeLzvbNE8bTVI6otl8wiLcSHa+UYtkCQQD/FbCMm/j+qjRzPqq+f7qjuQOYE9B6AFjHN3/hxzzMctiCa9ikDTzQtJHYbRLOetQBrQCONqei5VqioYpkUs33AkEA2K/r9NDbfx0OPrzmvF0PAq5M8g5wrRPFJaKwUl1GeeQlZ0kb7/JcgL4CRf+YMsAt1tETROMumftBLH2y0rFStQJBALW+WGn2fzPDRVePIMxV6T7ZhWwHQhSKxrY6Hs1YzULF2Okjudk47UmuPfO70xh2fzMqdijdXBc93pPdEONl9AUCQQCcjg4WpUfRATcnkOfMNBgCQdiKEnDKO7x2wqJN/+JJctKrWyD6LcszoRSXamGWWU9FI22emd0zl1qxQGgQ3dj5AkBVYkudNfQJL+N+ql1LCoajB3Cxyild8IUISDnhrpwoBtu/uAgrcJNI/nkFNzbXaRVbZOV8P38l16phbxOJdAgL";
}
