/*
 * Launches a Windows RemoteApp session from one Base64 token given as the first argument. The
 * token decodes to JSON holding RDP settings text and an access key. The key goes to an external
 * encryptor, whose first output line replaces the brace-enclosed placeholders in the settings, and
 * the result is written to a temporary .rdp file. A cmdkey credential for the gateway host is
 * stored and mstsc is started on the file. If mstsc is running, after ten seconds the file is
 * marked for deletion on exit and the credential is removed.
 */
import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Remote App
 *
 * @ClassName Main
 **/
public class Main {

    /**
     * 静态路径
     */
    private static String SOFT_PATH = null;
    /**
     * 相关的配置
     */
    private static final String DOMAIN = "domain:s:";
    /**
     * The value is taken as the text after the first prefix-length characters, so a matching line
     * is expected to begin with its prefix, as in "username:s:U".
     */
    private static final String USER_NAME = "username:s:";
    private static final String GWNAME = "gatewayhostname:s:";


    public static void main(String[] args) throws IOException {
        // At least one argument is required; with none this throws ArrayIndexOutOfBoundsException.
        String code = args[0];
        if (args.length > 1) {
            // The path is prepended with no separator, so it must end in one: "C:\tools\" gives
            // "C:\tools\cryptRDP5.exe".
            SOFT_PATH = args[1];
        }

        // 解析密文, 还原成UserLoginKey
        UserLoginKey userLoginKey = parseUserLoginKey(code);
        // 密钥加密
        String cryptKey = genCryptRDPKeyByWin32Crypt(userLoginKey.getAccessKey());
        // 生成 RDP 文件
        File file = genRdpFile(userLoginKey.getArgs(), cryptKey);
        // 创建认证
        addCmdkey(userLoginKey);
        // 启动RemoteApp程序
        Process process = openRemoteApp(file);
        // A null process means mstsc could not start; then cleanup is skipped and the file and
        // credential remain.
        if (null != process && process.isAlive()) {
            System.out.println("Remote App 启动中......");
            try {
                // The pause gives mstsc time to read the file and credential before they are
                // removed.
                TimeUnit.SECONDS.sleep(10);
                // 等待 RemoteApp 启动后，在程序退出时删除 RDP 文件
                System.out.println("文件删除成功!");
                // deleteOnExit acts only when the JVM exits normally.
                file.deleteOnExit();
            } catch (InterruptedException e) {
                // On interrupt the file is not marked for deletion, but the finally block still
                // removes the credential.
                e.printStackTrace();
            } finally {
                // 删除 Cmdkey
                deleteCmdkey(userLoginKey);
            }
        }
    }


    /**
     * 解析
     */
    private static UserLoginKey parseUserLoginKey(String securityData) {
        // Invalid Base64 throws IllegalArgumentException; the JSON fields args and accessKey fill
        // the matching setters.
        byte[] bytes = Base64.getDecoder().decode(securityData);
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), UserLoginKey.class);
    }

    /**
     * 通过命令生成密钥
     */
    private static String genCryptRDPKeyByWin32Crypt(String openkey) throws IOException {
        // 初始化cryptRDP
        String fileName = "cryptRDP5.exe";
        if (SOFT_PATH != null) {
            fileName = SOFT_PATH + fileName;
        }
        Runtime runtime = Runtime.getRuntime();
        BufferedReader br = null;
        // Checking first gives a clear error instead of an exec failure.
        if (!new File(fileName).exists()) {
            throw new FileNotFoundException("需要的程序不存在");
        }

        try {
            // The array form passes the key as one argument without shell parsing.
            Process p = runtime.exec(new String[]{fileName, openkey});
            // 读取进程的标准输出
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            System.out.println("密钥生成成功!");
            // Only the first stdout line is used; readLine blocks until one arrives and returns
            // null if the output ends empty.
            return br.readLine();
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 生成remote app的文件
     */
    private static File genRdpFile(String args, String key) throws IOException {
        String data = repalce(args, key);

        FileWriter writer = null;
        // 通过 win32crypt 生成的密钥替换模板中 {} 包围的字符串
        File file = null;
        try {
            // The .rdp suffix lets mstsc open the file; it lives in the default temp directory.
            file = File.createTempFile("cap-", ".rdp");
            // FileWriter writes in the platform default charset.
            writer = new FileWriter(file);
            writer.write(data);
            writer.flush();
            System.out.println("文件生成成功！");

        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }
        return file;
    }

    private static Process openRemoteApp(File rdpFile) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // mstsc is located through PATH; if it cannot start, null is returned.
            process = runtime.exec(new String[]{"mstsc", rdpFile.getAbsolutePath()});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return process;
    }


    /**
     * Replaces each {...} span, braces included, with arg, stopping at the first unmatched pair
     * and copying the rest unchanged: "{a{b}c}" gives "Kc}" for arg "K", since the first '}'
     * closes the span.
     */
    public static String repalce(String source, final String arg) {
        int currentIndex = 0;
        int startIndex = source.indexOf('{', currentIndex);
        if (startIndex == -1) {
            return source;
        }
        int endIndex = source.indexOf("}", currentIndex);
        // A '}' before the first '{' leaves the whole text unchanged, as with "a}b{c}".
        if (endIndex == -1 || startIndex > endIndex) {
            return source;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(source, currentIndex, startIndex);
        do {
            builder.append(arg);
            currentIndex = endIndex + 1;
            startIndex = source.indexOf('{', currentIndex);
            if (startIndex == -1) {
                builder.append(source.substring(currentIndex));
                break;
            }
            endIndex = source.indexOf('}', currentIndex);
            // Both searches start after the previous span, so only braces to its right count.
            if (endIndex == -1 || startIndex > endIndex) {
                builder.append(source.substring(currentIndex));
                break;
            }
            builder.append(source, currentIndex, startIndex);
        } while (true);
        return builder.toString();
    }

    /**
     * 通过 cmdkey 创建认证
     */
    private static void addCmdkey(UserLoginKey userLoginKey) throws IOException {
        String domain = null;
        String userName = null;
        String gatewayhostname = null;
        // 逐行读取 rdp 内容
        StringReader sr = new StringReader(userLoginKey.getArgs());
        BufferedReader br = new BufferedReader(sr);
        String line = "";
        // A later matching line overrides an earlier one.
        while ((line = br.readLine()) != null) {
            if (line.contains(USER_NAME)) {
                userName = line.substring(USER_NAME.length());
            }
            if (line.contains(DOMAIN)) {
                domain = line.substring(DOMAIN.length());
            }
            if (line.contains(GWNAME)) {
                gatewayhostname = line.substring(GWNAME.length());
            }
        }
        Runtime runtime = Runtime.getRuntime();
        String[] cmd = new String[]{
                "cmdkey",
                "/add:" + gatewayhostname,
                "/user:" + (domain == null ? "" : domain + "\\") + userName,
                "/pass:" + userLoginKey.getAccessKey()
        };

        //添加cmdkey
        if (gatewayhostname != null && !gatewayhostname.equals("")) {
            // exec does not wait, so cmdkey may still be running when mstsc starts.
            runtime.exec(cmd);
        }
    }


    /**
     * 通过 cmdkey 删除认证
     */
    private static void deleteCmdkey(UserLoginKey userLoginKey) throws IOException {
        String gatewayhostname = null;
        Runtime runtime = Runtime.getRuntime();
        // 逐行读取 rdp 内容
        StringReader sr = new StringReader(userLoginKey.getArgs());
        BufferedReader br = new BufferedReader(sr);
        String line = "";
        // The scan matches the one in addCmdkey, so the same host is deleted.
        while ((line = br.readLine()) != null) {
            if (line.contains(GWNAME)) {
                gatewayhostname = line.substring(GWNAME.length());
            }
        }

        if (gatewayhostname != null && !gatewayhostname.equals("")) {
            runtime.exec(new String[]{"cmdkey", "/delete:" + gatewayhostname});
        }
    }
}
