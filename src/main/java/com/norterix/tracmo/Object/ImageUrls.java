/*
 * Builds a fixed table of remote image URLs, each made from one shared base address plus a
 * hash-named file. Keys are consecutive integers starting at 0, so a caller can turn a stored
 * position into a URL with get(position). That call returns null for a key outside the filled
 * range.
 */
package com.norterix.tracmo.Object;

import android.util.SparseArray;

public class ImageUrls {

    /**
     * Base path put in front of every file name below. Changing it moves every URL in the table at
     * once.
     */
    private static final String ASSET_IMAGE_PATH = "https://portal.vendor.example/img/sha256/";

    /**
     * SparseArray maps int keys to values without boxing them. The anonymous subclass fills it
     * once, when the class is first used. The field is final, but the array itself can still be
     * changed by callers.
     */
    public static final SparseArray<String> imageUrls = new SparseArray<String>() {

        {
            // This counter exists only inside the initializer. It hands out keys in the order the
            // put calls appear, so each entry's key is the number of entries written above it.
            int index = 0;

            // The first entry gets key 0, and the first group covers keys 0 to 4. Because keys
            // come from their position, inserting or removing a line renumbers every entry after
            // it. Any stored key would then point to a different image.
            put(index++, ASSET_IMAGE_PATH + "a647fb8a03c5013d64467513ae4ca03725062df2f7241f7c12dd3de815ed2a83.png");
            put(index++, ASSET_IMAGE_PATH + "efbd86ea1c5dd327e1ecfde4b2a3ddf2343d70ca47e99e777030c2aa32306616.png");
            put(index++, ASSET_IMAGE_PATH + "4d67b2c9d9373d2d89729a41a839a31186824ca90c1fc9cf81893cbb1462445b.png");
            put(index++, ASSET_IMAGE_PATH + "f1d2d34b68f4520547b9f5e2603ab769cf1605af0bded61f23808ab7facf306b.png");
            put(index++, ASSET_IMAGE_PATH + "648890490fd6edd6b5e3e75010683036310ded3ebb461edb7fa0c53d1ddb7dc5.png");

            // Keys 5 to 9. Five entries come before this group, so the counter stands at 5 here.
            // Unlike the first group, these files are .jpg.
            put(index++, ASSET_IMAGE_PATH + "d16e6cff6c0fc29a83b99058a7caad61327414d16014ee5f395d8c9fbe3583aa.jpg");
            put(index++, ASSET_IMAGE_PATH + "554cf1057b485e4195fe38a77f324b60eb02070add94d0323ef1e487db9c620b.jpg");
            put(index++, ASSET_IMAGE_PATH + "626f7b8d202181bac1673a7ece4b4ad458ac327f43d64acaa9c83511161dffe2.jpg");
            put(index++, ASSET_IMAGE_PATH + "46dcd9bfcf41ec45a87b8df8916185582128c5c27590ac3d979a055f44af4a79.jpg");
            put(index++, ASSET_IMAGE_PATH + "484f9cb9ccbf2106749aff46d10a24ab5ba9c4de3c3e184cc5c784d4b4e02f10.jpg");

            // Keys 10 to 14.
            put(index++, ASSET_IMAGE_PATH + "5e476f0f3d383f173376b6f69b4098e7c6ae8e0309e16e6ae7018897effd7621.jpg");
            put(index++, ASSET_IMAGE_PATH + "43237f88299c2f12ba2f7a17a33d2e986ad317dabf066104f2fdfdfa4cdacd4d.jpg");
            put(index++, ASSET_IMAGE_PATH + "db7d3ae5b3e5acf59fc0ea6b2a326cc43dd01c20c37bbc7afa2f4987cb34c34d.jpg");
            put(index++, ASSET_IMAGE_PATH + "3db3da436fe53e5c6e5575beb6d73bf8719ad06142588242e68e5f86e96c3204.jpg");
            put(index++, ASSET_IMAGE_PATH + "343c67d62839d5ca57a6bffac4a83515d242f09baeac2af0423d3d7892c81d4b.jpg");

            // Keys 15 to 18. This group and the next five hold four entries each.
            put(index++, ASSET_IMAGE_PATH + "1ce7a0c22e5d76196331226535fbc23df4adadced2571b512703bc6aaae59225.jpg");
            put(index++, ASSET_IMAGE_PATH + "53396013a96215f6363776493c1981e6f992824af0540c0633f67a9181b0130b.jpg");
            put(index++, ASSET_IMAGE_PATH + "480e0541ac7cf9bb4bd3d2ad399d017a21744151ceda348073a816270c8385cf.jpg");
            put(index++, ASSET_IMAGE_PATH + "3361a649a78c68490c9fdfb86e8c6717299190e49e5805d66c398c7905ec396a.jpg");

            // Keys 19 to 22.
            put(index++, ASSET_IMAGE_PATH + "397e6761072db0b076fa402b0b08321889b82c79b3c82abb77627b521b8ecb9b.jpg");
            put(index++, ASSET_IMAGE_PATH + "48db52328269f45fec7769037029b2e0b055c617b39359f7962ae9fbfa7b56af.jpg");
            put(index++, ASSET_IMAGE_PATH + "5bb5057f0985c3b3897a69be65f489bd06108fe64f9e4c1d413664dfb948cd50.jpg");
            put(index++, ASSET_IMAGE_PATH + "3c689c16d0c1312eb38118c7fab05745a6a73340872e23a0780ccaf2b3508259.jpg");

            // Keys 23 to 26.
            put(index++, ASSET_IMAGE_PATH + "d73dffe2e9e7267e9a242ddca5e4e5dcb5dc4ad6610a3ea0afa4d9196a37fd3c.jpg");
            put(index++, ASSET_IMAGE_PATH + "a1f23790265763ea1b3049e6065c7eade8b7a3c518c913c62e35bb0d5a29a311.jpg");
            put(index++, ASSET_IMAGE_PATH + "0655f0f4f154a7a35ddb05a7d9e82b1132b0f9423628ff375be5898044dc419b.jpg");
            put(index++, ASSET_IMAGE_PATH + "94990093a2c62819804f38b3e41ba6d4dfa2fc4304734a1a7f5a86d52215fee1.jpg");

            // Keys 27 to 30.
            put(index++, ASSET_IMAGE_PATH + "ee03ef7457c6553d89ca2235ea812920043bf985bbbb26af5f5d7a5916eb3539.jpg");
            put(index++, ASSET_IMAGE_PATH + "81a4de24b6e05e26b7e2679206fec7f2755b17aed2c7ee8a5fca59d54be81e7d.jpg");
            put(index++, ASSET_IMAGE_PATH + "18d6a3d5a3841515b0e05d65e19d8c053ced374eff2caa95fe72a88e5ad33e8f.jpg");
            put(index++, ASSET_IMAGE_PATH + "b8c427a03e493568f8ec24f137a8868593e929dac7fc9b5046c3fe97ba18e1c7.jpg");

            // Keys 31 to 34.
            put(index++, ASSET_IMAGE_PATH + "f8291ec40162625c2d5a91ff8d0aca7bedee4cb00379a86f29cbc6da20bed45d.jpg");
            put(index++, ASSET_IMAGE_PATH + "903ed70cb58f4f74dcb6ee328bdee169608ae353e866012857f7064277a89c89.jpg");
            put(index++, ASSET_IMAGE_PATH + "5742e42bbc06758a1cc8650cdc0ff4eb55d8c846b9ca38ee5fc6bc5fb7449e8b.jpg");
            put(index++, ASSET_IMAGE_PATH + "36ecbc9c9adcb0b7a02501a933611da57aecacdec3f0b71033658369d772d451.jpg");

            // Keys 35 to 43. This group has nine entries and mixes extensions, with the last three
            // (keys 41 to 43) ending in .png. A caller must not infer the format from the key.
            put(index++, ASSET_IMAGE_PATH + "2b18ceb14c20e7b9f5e33e9605db10c94f09272beb53edf8375da1e538b9d496.jpg");
            put(index++, ASSET_IMAGE_PATH + "1291ee946de34946962bb46fae609117a6f9a6bd497dfe9f9dccb02b95f4f99c.jpg");
            put(index++, ASSET_IMAGE_PATH + "e76a3bc853b016948b34c06b30942f48a00d9263c004071b9c1256fc40cd83b9.jpg");
            put(index++, ASSET_IMAGE_PATH + "30bb48a44664b40b7b8fd33425046fb58c100da06bb17ae2874f87dfd82801e9.jpg");
            put(index++, ASSET_IMAGE_PATH + "775dbebfa4776b5251d1cb07cedc650d2e08749fd715b94cab4b9ecda3e4181b.jpg");
            put(index++, ASSET_IMAGE_PATH + "142bf2f4706065e69c5c765698c1648d717482b0566aac9ffe9a4a0f474cbd21.jpg");
            put(index++, ASSET_IMAGE_PATH + "6ca9ee17324438e35252da63ef94bf934eacc955b4a11f11bf0d3b0928f15e4e.png");
            put(index++, ASSET_IMAGE_PATH + "92365f790756f6311155b101307309cfd92c0132ce97b9d30becbfd6cf2dcdf8.png");
            put(index++, ASSET_IMAGE_PATH + "437da19570bcc4a4934f6bdcd28a1f24c5e205cc9320ba6689f1af16dafb990c.png");

            // Keys 44 to 46. The extensions alternate .png, .jpg, .png.
            put(index++, ASSET_IMAGE_PATH + "fadf299cce2daf027dfb158968cc1e6eaf2dc01667455b061a2b134099522e59.png");
            put(index++, ASSET_IMAGE_PATH + "7107ef3e59e8bb957981f0068fab027e184a796940e8221d39a7a167b8636f39.jpg");
            put(index++, ASSET_IMAGE_PATH + "2da8494f220c41e775101464436ee0d59df0cdf9d0822e4d41939f9cf2c4449e.png");

            // Keys 47 to 52.
            put(index++, ASSET_IMAGE_PATH + "7810218166c7d8cab94cab7e4685b233b89fd8a3a86882c01e7217152b0fc64e.jpg");
            put(index++, ASSET_IMAGE_PATH + "dfa29b922d6ab85383e00f8cb97fbaa20cbd229b249b77168a0423ac8fe817ad.jpg");
            put(index++, ASSET_IMAGE_PATH + "df4ac20f563bc0520629392b6e0001091f70c55093c2b4f7839c36d667548c12.jpg");
            put(index++, ASSET_IMAGE_PATH + "dae9e80dd6dbc60aa080966397e7821bb66016bd93c9656f91c57a9a56ddfba3.jpg");
            put(index++, ASSET_IMAGE_PATH + "10ffce193297a2d6bc618840fa88cc41c76c7c78abc90aa7ad6f0a8b0d565ea9.jpg");
            put(index++, ASSET_IMAGE_PATH + "ce52c6048b16614d5fa84748c4bcdd0b26b8ac2e9e99c53b7aadbdb3d8373862.jpg");

            // Keys 53 to 59, the largest group after the one at key 35.
            put(index++, ASSET_IMAGE_PATH + "bbf6d818bedb950c34efd02c24c7968600f417271223048d3723e1ea0982ef1c.jpg");
            put(index++, ASSET_IMAGE_PATH + "a9c541479ce53933e29509326dc0c0a71d708165ef6604c3851830fea1b3660b.jpg");
            put(index++, ASSET_IMAGE_PATH + "2963f49bc4a17ba051b32a09120f2e02e5f52a2a1800db21a15684dd7d67cc04.jpg");
            put(index++, ASSET_IMAGE_PATH + "8ca5b810e1bff68611a07566f0a23997f91d0f9cd4e91edf9f0bb920f7233422.jpg");
            put(index++, ASSET_IMAGE_PATH + "db9f6718443c37b234f915ec986a6ce69b30a6c90e845310b83ae42b962c6ca9.jpg");
            put(index++, ASSET_IMAGE_PATH + "38421707f9625160e2ce53c6d79126560f25e99b9d58f68f9559c5300b9ebeae.jpg");
            put(index++, ASSET_IMAGE_PATH + "5fa76e28237b2f9c58f78841c55cf807bcf57c627d911c0bac0b117bbfbb33e5.jpg");

            // Keys 60 to 63.
            put(index++, ASSET_IMAGE_PATH + "50ee8d5d2fb3cd1cc0e867bdd13a4aa02f50a7df8bdb5191b90a64a439cb3b00.jpg");
            put(index++, ASSET_IMAGE_PATH + "9b217c690cf74e53c0665c56e5fc0060de91c6ab126c8c34bf95fc86619cdc20.jpg");
            put(index++, ASSET_IMAGE_PATH + "1ce893850d3acf2f03016d6a331a94edb83045287a69bb341ab494e032610861.jpg");
            put(index++, ASSET_IMAGE_PATH + "8b73aa88ad311b65ae2b7d1427c6f68565f8bb6a3183c780c4dd774e88cdb4fb.jpg");

            // Keys 64 to 69, all .png. Sixty-nine increments have run before the last entry, so
            // the highest key is 69 and the table holds 70 entries.
            put(index++, ASSET_IMAGE_PATH + "4367e620c48af49a9f27a92345f4e51e6e16f9b6490a443e8dcb5088d5e357d3.png");
            put(index++, ASSET_IMAGE_PATH + "7181bbe9eba126a360236417a7907dc64a741e1950a892de11b06e4e066ac05e.png");
            put(index++, ASSET_IMAGE_PATH + "d5b23533a25678cb2da25c5e9af162d4d2dba7b4634778fd5c72eee33e2a75c7.png");
            put(index++, ASSET_IMAGE_PATH + "b11d960eb4399199e607a222d3c66e17e330913879471abc7fd26671ed6a5a14.png");
            put(index++, ASSET_IMAGE_PATH + "8d0505eb2d56dc1e68bd9cebda2822516182dbbbbd761e7400a4692bfbcdb8e3.png");
            // Uses the counter without incrementing it. This is the final put, so nothing reads
            // the counter afterwards, and adding an entry below this one needs index++ here first
            // or the two would share key 69.
            put(index, ASSET_IMAGE_PATH + "5df49c306c536d5e65b65ca85b117446ba669588aa87f6e4a4f69d3a4890c93c.png");

        }
    };

    static {
        new SparseArray<String>()
         {
             {
                 put(0,  ASSET_IMAGE_PATH+"7810218166c7d8cab94cab7e4685b233b89fd8a3a86882c01e7217152b0fc64e.jpg");
                 put(1,  ASSET_IMAGE_PATH+"dfa29b922d6ab85383e00f8cb97fbaa20cbd229b249b77168a0423ac8fe817ad.jpg");
                 put(2,  ASSET_IMAGE_PATH+"df4ac20f563bc0520629392b6e0001091f70c55093c2b4f7839c36d667548c12.jpg");
                 put(3,  ASSET_IMAGE_PATH+"dae9e80dd6dbc60aa080966397e7821bb66016bd93c9656f91c57a9a56ddfba3.jpg");
                 put(4,  ASSET_IMAGE_PATH+"10ffce193297a2d6bc618840fa88cc41c76c7c78abc90aa7ad6f0a8b0d565ea9.jpg");
                 put(5,  ASSET_IMAGE_PATH+"ce52c6048b16614d5fa84748c4bcdd0b26b8ac2e9e99c53b7aadbdb3d8373862.jpg");
             }
         };
    }

}
