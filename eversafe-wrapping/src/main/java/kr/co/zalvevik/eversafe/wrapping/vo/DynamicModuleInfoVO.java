/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package kr.co.zalvevik.eversafe.wrapping.vo;

public class DynamicModuleInfoVO {
}
