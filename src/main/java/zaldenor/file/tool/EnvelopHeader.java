package zaldenor.file.tool;

/**
 * This Class is used in internally to decrypt an enveloped data.
 * Actually, it will be used by another class.
 * So you don't need to use it directly.
 */
public class EnvelopHeader
{
    //암호 알고리즘
    public int bulk_cipher_algorithm = 0;
    //해쉬 알고리즘
    public int hash_algorithm = 0;
    //Hash MAC 암호용 키
    public byte[] mac_key = null;
    //암호용 키
    public byte[] key = null;
    //암호용 iv
    public byte[] iv = null;
    //파일크기
    public int fileSize = 0;
    //파일이름
    public byte[] fileName = null;

    EnvelopHeader(){}
}
