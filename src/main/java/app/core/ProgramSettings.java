package app.core;

import java.io.Serializable;

/**
 * 模板播放设置项
 */
public class ProgramSettings implements Serializable {
    // 标题
    public String title;
    // 发送内容
    public String content;
    // 字体名称
    public String fontName;
    // 字体大小
    public int fontSize;
    // 粗体
    public boolean bold = false;
    // 斜体
    public boolean italic = false;
    // 速度
    public int speed = 1;
    // 停留时间
    public int stayTime = 0;
    // 进入效果
    public int entryMode = 2;
    // 退出效果
    public int exitMode = 0;
    // 滚动方向
    public int direction = 0;
    // 是否自动循环
    public boolean looping = false;
}
