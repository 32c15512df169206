package app.util;

import android.graphics.Bitmap;

import app.albeno.OnValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Classe responsável por descompactar imagens GIF para um stream de bitmaps.
 */
public class GifDecoder {
    // Outros atributos públicos para as definições do decodificador
    public String path = "";
    public boolean aborted = false;
    public boolean decodeAll = true;
    public int maxFrames = 1000;
    public int sampleWidth = 8;
    public int sampleHeight = 8;
    public int startIndex = 0;
    public int scaleMode = 0;
    public int rotation = 0;
    // Listener para notificação do progresso de um resultado parcial
    private OnValueSelectedListener listener;
    // Outros atributos protegidos
    protected int width;
    protected int height;
    protected int frameX;
    protected int frameY;
    protected int frameWidth;
    protected int frameHeight;
    protected int transparentIndex;
    protected int frameCount;
    protected int loopCount = 1;
    protected int status;
    protected int reserved = 0;
    protected int lastFrameX, lastFrameY;
    protected int lastFrameWidth, lastFrameHeight;
    protected int globalColorTableSize;
    protected int localColorTableSize;
    protected int backgroundIndex;
    protected int backgroundColor;
    protected int lastBackgroundColor;
    protected int[] globalColorTable;
    protected int[] localColorTable;
    protected int[] activeColorTable;
    protected Bitmap lastBitmap;
    protected Bitmap currentBitmap;
    protected byte[] block = new byte[256];
    protected int blockSize = 0;
    protected int disposal = 0;
    protected int lastDisposal = 0;
    protected int frameDelay = 0;
    protected int pixelAspectRatio;
    protected boolean hasGlobalColorTable;
    protected boolean hasTransparency = false;
    protected boolean hasLocalColorTable;
    protected boolean interlaced;
    protected Vector frames;
    protected short[] prefixes;
    protected byte[] suffixes;
    protected byte[] pixelStack;
    protected byte[] indexPixels;
    protected InputStream input;

    /**
     * Salva o bitmap anexando o índice ao nome do arquivo.
     * @param bitmap Bitmap a ser salvo
     * @param frameIndex Índice do quadro que está sendo gravado
     * @return Verdadeiro em caso de sucesso
     */
    private boolean saveBitmap(Bitmap bitmap, int frameIndex) {
        FileOutputStream outputStream = null;
        boolean success = false;

        try {
            File file = new File(this.path + File.separator + (frameIndex + this.startIndex) + ".png");
            file.delete();

            // Cria o path, caso ele ainda não exista
            File dir = new File(path);
            //noinspection ResultOfMethodCallIgnored
            if (!dir.exists()) dir.mkdirs();

            outputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw new IOException();
        } catch (Exception ex) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ignored) {}
            }
            return false;
        } catch (Throwable t) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ignored) {}
            }
            throw t;
        }

        // Só há sucesso se o arquivo também for fechado corretamente
        try {
            outputStream.flush();
            outputStream.close();
            success = true;
        } catch (Exception ignored) {}

        return success;
    }

    /**
     * Descompacta os dados LZW do quadro atual para os índices de pixels.
     */
    @SuppressWarnings("SpellCheckingInspection")
    protected void decodeImageData() {
        int npix = frameWidth * frameHeight;
        if (indexPixels == null || indexPixels.length < npix) indexPixels = new byte[npix];
        if (prefixes == null) prefixes = new short[4096];
        if (suffixes == null) suffixes = new byte[4096];
        if (pixelStack == null) pixelStack = new byte[4097];
        // Bloco de inicialização
        // Obtém o tamanho inicial em bits e os códigos
        int data_size = read();
        int clear = 1 << data_size;
        int end_of_information = clear + 1;
        int available = clear + 2;
        int old_code = -1;
        int code_size = data_size + 1;
        int code_mask = (1 << code_size) - 1;
        for (int i = 0; i < clear; i++) {
            prefixes[i] = 0;
            suffixes[i] = (byte) i;
        }
        // Inicializa a variável saliente
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        for (int i = 0; i < npix; ) {
            if (aborted) return;
            if (top == 0) {
                if (bits < code_size) {
                    // Carrega o próximo dado
                    if (count == 0) {
                        // Lê um novo bloco de dados
                        count = readBlock();
                        if (count <= 0)
                            break;
                        bi = 0;
                    }
                    datum += (((int) block[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;
                // Interpreta os códigos
                if ((code > available) || (code == end_of_information)) break;
                if (code == clear) {
                    // Redefine o tamanho dos códigos
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = -1;
                    continue;
                }
                // Verifica por um código conhecido existente
                if (old_code == -1) {
                    pixelStack[top++] = suffixes[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                int in_code = code;
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                while (code > clear) {
                    pixelStack[top++] = suffixes[code];
                    code = prefixes[code];
                }
                first = ((int) suffixes[code]) & 0xff;
                // Adiciona um novo ao dicionário de strings
                if (available >= 4096) break;
                pixelStack[top++] = (byte) first;
                prefixes[available] = (short) old_code;
                suffixes[available] = (byte) first;
                available++;
                if (((available & code_mask) == 0) && (available < 4096)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }
            // Faz um pop da pilha e grava no pixel
            top--;
            indexPixels[pi++] = pixelStack[top];
            i++;
        }

        for (int i = pi; i < npix; i++) indexPixels[i] = 0; // Zera os pixels restantes
    }

    protected boolean hasError() {
        return (status != 0);
    }

    /**
     * Obtém a imagem no índice desejado. A primera tem o índice 0.
     *
     * @return Bitmap
     */
    public Bitmap getFrame(int index) {
        Bitmap result = null;
        if ((index >= 0) && (index < frameCount) && (index < frames.size()))
            result = ((GifFrame) frames.elementAt(index)).bitmap;
        return result;
    }

    /**
     * Quantidade de quadros decodificada.
     *
     * @return Número de quadros
     */
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Redefine o estado do decodificador
     */
    public void reset() {
        status = 0;
        frameCount = 0;
        frames = new Vector();
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Lê o próximo byte do stream de entrada (InputStream).
     *
     * @return Valor inteiro do byte lido
     */
    protected int read() {
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception e) {
            status = 1;
        }
        return curByte;
    }

    /**
     * Inicia a descompressão do stream informado.
     *
     * @return 0 em caso de sucesso
     */
    public int decode(InputStream inputStream) {
        reset();
        if (inputStream != null) {
            input = inputStream;
            readHeader();
            if (listener != null) listener.onValueSelected(30);
            if (!hasError()) {
                readContents();
                if (listener != null) listener.onValueSelected(80);
                if (frameCount < 0) status = 1;
            }
        } else {
            status = 2;
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Lê o próximo bloco de dados e retorna a quantidade de bytes lidos.
     *
     * @return Quantidade de bytes lidos
     */
    protected int readBlock() {
        blockSize = read();
        int n = 0;
        if (blockSize > 0) {
            try {
                int count = 0;
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) break;
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (n < blockSize) status = 1;
        }
        return n;
    }

    /**
     * Lê a tabela de cores do bloco do quadro atual.
     *
     * @param ncolors Quantidade de cores que serão lidas
     * @return int[] com a tabela de cores lida
     */
    protected int[] readColorTable(int ncolors) {
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            n = input.read(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (n < nbytes) {
            status = 1;
        } else {
            tab = new int[256]; // Máximo de 256 entradas
            int i = 0, j = 0;
            while (i < ncolors) {
                int r = ((int) c[j++]) & 0xff;
                int g = ((int) c[j++]) & 0xff;
                int b = ((int) c[j++]) & 0xff;
                tab[i++] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return tab;
    }

    /**
     * Lê blocos de dados do GIF e armazena em frames individuais.
     */
    protected void readContents() {
        boolean done = false;
        while (!(done || hasError())) {
            if (aborted) {
                status = 1;
                return;
            }
            int code = read();
            switch (code) {
                case 0x3B: // Encerra
                    done = true;
                    break;
                case 0x21: // Extensão
                    code = read();
                    switch (code) {
                        case 0xf9: // Controle do Gráfico
                            readGraphicControl();
                            break;
                        case 0xff: // Extensão personalizada
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) app += (char) block[i];
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeExtension();
                            } else {
                                // Não interpreta qualquer outro bloco
                                skipBlock();
                            }
                            break;
                        default: // Ignora blocos desconhecidos
                            skipBlock();
                            break;
                    }
                    break;
                case 0x2C: // Bloco de imagem
                    readFrame();
                    break;
                default:
                    if (code == -1) status = 1; // Fim inesperado do stream
                    break;
            }
            // Se a opção de descompactar todos está desativada, retornamos assim que
            // descompactou a quantidade de frames desejada
            if (!decodeAll && (frameCount >= maxFrames)) {
                break;
            }
        }
    }

    /**
     * Lê os blocos de Controle do Gráfico.
     */
    protected void readGraphicControl() {
        read(); // Tamanho do bloco
        int packed = read(); // Byte de empacotamento
        disposal = (packed & 0x1c) >> 2; // Disposição
        if (disposal == 0) disposal = 1; // Elemento 0 inválido
        hasTransparency = ((packed & 1) != 0);
        frameDelay = readShort() * 10; // Delay em milisegundos
        transparentIndex = read(); // indíce da transparência
        read(); // Fim do bloco
    }

    /**
     * Lê o cabeçalho GIF do stream de entrada.
     */
    protected void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) id.append((char) read());
        if (!id.toString().startsWith("GIF")) {
            status = 1;
            return;
        }
        readLogicalScreen();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null) backgroundColor = globalColorTable[backgroundIndex];
        }
    }

    /**
     * Lê um frame individual.
     */
    protected void readFrame() {
        frameX = readShort();
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        int packed = read();
        hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table 1 bit
        interlaced = (packed & 0x40) != 0; // 2
        // 3 - sort flag
        // 4-5 - reserved
        localColorTableSize = 2 << (packed & 7); // 6-8 - local color table size
        int save = 0;
        if (hasLocalColorTable) {
            // Lê a tabela de cores local
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            if (backgroundIndex == transparentIndex) backgroundColor = 0;
        }
        if (hasTransparency && activeColorTable != null) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }
        if (activeColorTable == null) status = 1;
        if (hasError()) return;
        decodeImageData(); // Descompacta
        if (aborted) return;
        skipBlock(); // Trata vários blocos de dados
        if (hasError()) return;

        // Bitmap correspondente ao quadro atual
        frameCount++;
        currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        setPixels();

        // Grava o frame como PNG no dispositivo
        Bitmap frameImage = currentBitmap;
        switch (scaleMode) {
            case 0: // Normal
                frameImage = BitmapUtils.scaleTo(frameImage, sampleHeight, sampleWidth);
                break;
            case 1:
                if (sampleWidth <= 64) {
                    // Reduz para 2/3 do tamanho antes de aplicar
                    frameImage = BitmapUtils.scaleTo(frameImage, frameImage.getWidth() * 2 / 3, frameImage.getHeight() * 2 / 3);
                }
                frameImage = BitmapUtils.tileBitmap(frameImage, sampleHeight, sampleWidth);
                break;
        }
        frameImage = applyRotation(rotation, frameImage);
        if (!saveBitmap(frameImage, frameCount - 1)) status = 1;

        // Executa o listener, se existir
        if (listener != null) {
            if (((frameCount % 5) == 0) && ((frameCount / 5 + 30) < 80)) {
                listener.onValueSelected(frameCount / 5 + 30);
            }
        }

        // Grava quadros apenas se foi solicitado
        if (decodeAll) frames.addElement(new GifFrame(currentBitmap, frameDelay));

        // Restaura o estado
        if (hasTransparency) activeColorTable[transparentIndex] = save;
        resetFrame();
    }

    /**
     * Lê o Descritor de Tela do Stream de Entrada.
     */
    protected void readLogicalScreen() {
        width = readShort();
        height = readShort();
        int packed = read();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        backgroundIndex = read(); // Índice da cor de fundo
        pixelAspectRatio = read(); // Relação de aspecto em pixel
    }

    /**
     * Lê o bloco de extensão Netscape contendo o loop count.
     */
    protected void readNetscapeExtension() {
        do {
            readBlock();
            if (block[0] == 1) {
                // A contagem de loops é subsequente
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Lê um dado curto de 16 bits (LSB primeiro).
     *
     * @return Valor lido
     */
    protected int readShort() {
        // LSB primeiro
        return (read() | (read() << 8));
    }

    /**
     * Salva os valores do quadro atual e restaura os valores padrões.
     */
    protected void resetFrame() {
        lastDisposal = disposal;
        lastFrameX = frameX;
        lastFrameY = frameY;
        lastFrameWidth = frameWidth;
        lastFrameHeight = frameHeight;
        lastBitmap = currentBitmap;
        lastBackgroundColor = backgroundColor;
        disposal = 0;
        hasTransparency = false;
        frameDelay = 0;
        localColorTable = null;
    }

    /**
     * Aplica uma rotação simples ao bitmap.
     * @param rotation Código da rotação: 0 (nenhum), 1 (90º), 2 (180º) ou 3 (270º)
     * @param bitmap Bitmap original antes da rotação
     * @return Bitmap rotacionado
     */
    protected Bitmap applyRotation(int rotation, Bitmap bitmap) {
        if (bitmap == null) return bitmap;
        switch (rotation) {
            case 1: bitmap = BitmapUtils.rotate(bitmap, 1); break;
            case 2: bitmap = BitmapUtils.rotate(bitmap, 2); break;
            case 3: bitmap = BitmapUtils.rotate(bitmap, 3); break;
        }
        return bitmap;
    }

    /**
     * Define o callback listener para retorno parcial do progresso.
     * @param listener Listener
     */
    public void setListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Define a cor para cada pixel.
     */
    protected void setPixels() {
        int[] dest = new int[width * height];
        // Descarte do frame anterior
        if (lastDisposal > 0) {
            if (lastDisposal == 3) {
                // Recupera o frame 2 antes
                int n = frameCount - 2;
                lastBitmap = n > 0 ? getFrame(n - 1) : null;
            }
            if (lastBitmap != null) {
                lastBitmap.getPixels(dest, 0, width, 0, 0, width, height);
                // Cópia do frame anterior
                if (lastDisposal == 2) {
                    // Limpa o frame anterior
                    int c = 0;
                    if (!hasTransparency) {
                        c = lastBackgroundColor;
                    }
                    int x1 = Math.max(lastFrameX, 0);
                    int x2 = Math.min(lastFrameX + lastFrameWidth, width);
                    for (int i = 0; i < lastFrameHeight; i++) {
                        int y = lastFrameY + i;
                        if (y < 0) continue;
                        if (y >= height) break;
                        int n1 = y * width + x1;
                        int n2 = y * width + x2;
                        for (int k = n1; k < n2; k++) {
                            dest[k] = c;
                        }
                    }
                }
            }
        }

        // Loop pelos índices de pixels
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < frameHeight; i++) {
            int line = i;
            if (interlaced) {
                if (iline >= frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2 : iline = 4; break;
                        case 3 : iline = 2; inc = 4; break;
                        case 4 : iline = 1; inc = 2; break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frameY;
            if (line < height) {
                int k = line * width;
                int dx = k + frameX;
                int dlim = dx + frameWidth;
                if ((k + width) < dlim) dlim = k + width;
                int sx = i * frameWidth;
                while (dx < dlim) {
                    // Mapeia a cor e insere no frame atual
                    int index = ((int) indexPixels[sx++]) & 0xff;
                    int c = activeColorTable[index];
                    if (c != 0) dest[dx] = c;
                    dx++;
                }
            }
        }
        currentBitmap = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
    }

    /**
     * Pula os blocos de dados até o bloco terminador.
     */
    protected void skipBlock() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Classe interna representando os atributos de um frame de um GIF.
     */
    private class GifFrame {
        public Bitmap bitmap;
        public int delay;

        public GifFrame(Bitmap bitmap, int delay) {
            this.bitmap = bitmap;
            this.delay  = delay;
        }
    }
}
